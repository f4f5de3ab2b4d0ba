/*
 * Runs sticker editing for the pager: loading, entering and leaving edit mode, saving, exporting
 * and sharing. idAndStickerMap keeps one Sticker per sticker id, and currentSticker is the one
 * being edited; most methods assume setCurrentSticker or onEditStart has already set it. load
 * shows the first page and either plays the intro animation or prepares face data in the
 * background. onEditStart loads drawables asynchronously, stores the current SaveInfo in the model
 * as the baseline, and switches views into edit mode. isModified compares against that baseline,
 * which drives the done button and the back-press confirmation; onEditEnd leaves edit mode or
 * finishes the activity, and releases bitmaps.
 */
package com.linecorp.lineselfie.android.edit.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.StickerEditActivity;
import com.linecorp.lineselfie.android.controller.StickerAnimationController;
import com.linecorp.lineselfie.android.controller.StickerMaker;
import com.linecorp.lineselfie.android.edit.listener.OnModifiedListener;
import com.linecorp.lineselfie.android.edit.model.StickerEditModel;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.edit.stamp.StampController;
import com.linecorp.lineselfie.android.edit.stamp.TextBalloonStamp;
import com.linecorp.lineselfie.android.edit.sticker.Sticker;
import com.linecorp.lineselfie.android.edit.sticker.StickerView;
import com.linecorp.lineselfie.android.edit.view.StickerEditorView;
import com.linecorp.lineselfie.android.helper.AlertDialogHelper;
import com.linecorp.lineselfie.android.helper.CustomAlertDialog;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.helper.EndAnimationListener;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.SimpleProgressDialog;
import com.linecorp.lineselfie.android.helper.utils.SaveUtils;
import com.linecorp.lineselfie.android.helper.utils.SharingUtils;
import com.linecorp.lineselfie.android.model.BalloonItem;
import com.linecorp.lineselfie.android.model.FilteredBitmapContainer;
import com.linecorp.lineselfie.android.model.JsonInfo;
import com.linecorp.lineselfie.android.model.save.SaveInfo;
import com.linecorp.lineselfie.android.nstat.NStatHelper;
import com.linecorp.lineselfie.android.sound.SoundEffectManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.PlatformUtils;

public class StickerEditController implements OnModifiedListener {

    private static final LogObject LOG = new LogObject("StickerEditModel");

    /**
     * Keyed by StickerInfo id, so returning to a page reuses its Sticker together with any edits;
     * resetCurrentSticker replaces the entry.
     */
    private final Map<Long, Sticker> idAndStickerMap = new HashMap<Long, Sticker>();

    private final Activity owner;
    private final StickerEditModel model;
    private final StickerEditorView stickerEditView;
    private final StickerAnimationController animationController;
    private final TextEditController textEditController;

    private Sticker currentSticker;
    private StickerView stickerView;

    /**
     * Checked by load's completion callback, which then returns without touching views; volatile
     * makes a write from another thread visible to it.
     */
    private volatile boolean isDestroyed = false;
    private final StampController stampController;

    public StickerEditController(final Activity act, StickerEditModel model, StickerEditorView view, StickerAnimationController animationController) {
        this.owner = act;
        this.model = model;
        this.stickerEditView = view;
        this.animationController = animationController;
        this.textEditController = new TextEditController(owner);
        this.stampController = new StampController(this.owner, this.model, this.stickerEditView, this.textEditController, this);
        // This single view is taken once and used by setCurrentSticker, resetCurrentSticker and
        // onEditEnd.
        this.stickerView = stickerEditView.getStickerView();
    }

    public StampController getStampController() {
        return stampController;
    }

    public void setDestroyed(boolean v) {
        this.isDestroyed = v;
    }

    public void load(final int position, final boolean firstLaunch) {
        model.load(new StickerEditModel.ModelLoadListener() {
            @Override
            public void onLoadComplete() {
                if (isDestroyed) {
                    return;
                }

                stickerEditView.onLoadComplete(position);

                // The intro animation runs only on first launch and API level 11 or later; every
                // other case goes through the background face-transform path below.
                if (firstLaunch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    stickerEditView.setEditStartButtonEnabled(false);
                    stickerEditView.animating = true;
                    // Stamp touches are ignored while the intro animation plays.
                    setIgnoreTouchEvent(true);

                    animationController.startStickerAnimation(true, new EndAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // In direct edit mode, the animation's end leads straight into
                            // editing; otherwise the bottom bar animates in and the start button
                            // is re-enabled when it finishes.
                            if (model.isDirectEditMode()) {
                                owner.findViewById(R.id.edit_bottom_button_layout).setVisibility(View.VISIBLE);
                                stickerEditView.animating = false;
                                stickerEditView.setEditStartButtonEnabled(true);
                                stickerEditView.showFaceRectOnPager();
                                onEditStart();
                            } else {
                                stickerEditView.startBottomAnimation(owner.findViewById(R.id.edit_bottom_button_layout), true, new EndAnimationListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        stickerEditView.setEditStartButtonEnabled(true);
                                        stickerEditView.showFaceRectOnPager();
                                    }
                                }, 100);
                            }
                        }
                    }, !model.isTempMode() ? true : false); // clean bitmap container when this is not temp sticker edit page
                } else {
                    // This local shadows the field, so the field and the id cache stay unchanged;
                    // the Sticker here only feeds the sticker view.
                    final Sticker currentSticker = new Sticker(owner, model.getStickerInfoByPosition(position));

                    new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
                        @Override
                        public boolean executeExceptionSafely() throws Exception {
                            currentSticker.setFaceTransformInfo();

                            return true;
                        }

                        @Override
                        public void onResult(boolean isSuccess, Exception exception) {
                            // isSuccess is not checked, so the layouts become visible even if the
                            // face transform failed.
                            owner.findViewById(R.id.edit_root_layout).setVisibility(View.VISIBLE);
                            owner.findViewById(R.id.edit_bottom_button_layout).setVisibility(View.VISIBLE);
                            owner.findViewById(R.id.edit_sticker_view_pager).setVisibility(View.VISIBLE);

                            if (stickerEditView.needToShowFaceRectOnPager()) {
                                stickerEditView.getStickerView().setSticker(currentSticker);
                            }
                            stickerEditView.showFaceRectOnPager();
                        }
                    }).execute();
                }
            }
        });

    }

    public void onResume() {
        textEditController.onResume();

        SharingUtils.setClickable(true);
        stickerEditView.updateBottomButtonsVisibility();
    }

    public void onPause() {
        textEditController.onPause();
    }

    public void onSelectBalloon(BalloonItem item) {
        // Needs currentSticker to be set. After the balloon changes, onModified re-checks the
        // baseline so the done button matches.
        TextBalloonStamp textBalloon = currentSticker.getTextBalloonStamp();
        textBalloon.onSelectBalloon(item);

        stampController.onSelectTextBalloon(item);

        onModified();
        stickerView.invalidate();
    }

    public BalloonItem getSelectedBalloon() {
        TextBalloonStamp textBalloon = currentSticker.getTextBalloonStamp();
        return textBalloon.getBalloonItem();
    }

    public void setCurrentSticker(int position, StickerInfo stickerInfo) {
        model.setPagerPosition(position);

        if (AppConfig.isDebug()) {
            LOG.info(String.format("StickerEditController.setCurrentSticker at (id = %d, position = %d, imageBalloonInfo = %s )",
                    stickerInfo.getId(), position, stickerInfo.getSaveInfo().imageBalloonInfo.isExist()));
        }

        // A Sticker is created only for an id not seen before; later visits return the cached one.
        currentSticker = idAndStickerMap.get(stickerInfo.getId());
        if (currentSticker == null) {
            currentSticker = new Sticker(owner, stickerInfo);

            idAndStickerMap.put(stickerInfo.getId(), currentSticker);
        }
        // In temp mode the begin rect also uses the pager position; otherwise only the sticker
        // info is passed.
        if (model.isTempMode()) {
            animationController.updateBeginRect(position, stickerInfo);
        } else {
            animationController.updateBeginRect(stickerInfo);
        }

        stampController.setSticker(currentSticker, stickerView);
        stickerView.setSticker(currentSticker);
        stickerEditView.updateFavoriteButton(currentSticker.getStickerInfo());
    }

    public void resetCurrentSticker() {
        // Does nothing until onEditStart has stored a baseline.
        if (currentSticker == null || model.getInitialSavedInfo() == null) {
            return;
        }
        StickerInfo oldStickerInfo = currentSticker.getStickerInfo();
        idAndStickerMap.remove(oldStickerInfo.getId());

        // Keeps the same id, positions and JSON but uses the baseline SaveInfo, which drops every
        // edit made since onEditStart.
        StickerInfo newStickerInfo = new StickerInfo(oldStickerInfo.getId(), oldStickerInfo.getPosition(), oldStickerInfo.getPagerPosition(),
                oldStickerInfo.getJsonInfo(), model.getInitialSavedInfo());

        currentSticker = new Sticker(owner, newStickerInfo);
        // Written back to the model so later lookups by position return the reset info rather than
        // the edited one.
        model.putStickerInfo(newStickerInfo.getPosition(), newStickerInfo);
        idAndStickerMap.put(newStickerInfo.getId(), currentSticker);
        stickerView.setSticker(currentSticker);
        stickerView.invalidate();
    }

    public StickerInfo getStickerInfo() {
        return currentSticker == null ? null : currentSticker.getStickerInfo();
    }

    /**
     * Returns null when there is no current sticker or it has no JSON info.
     */
    public String getStickerId() {
        String stickerId = null;
        StickerInfo stickerInfo = getStickerInfo();
        if (stickerInfo != null) {
            JsonInfo jsonInfo =  stickerInfo.getJsonInfo();
            if (jsonInfo != null) {
                stickerId =  jsonInfo.stickerId;
            }
        }

        return stickerId;
    }

    public void saveStickerInfo() {
        // Text stamps are checked before the save info is read, and an empty text balloon is given
        // initial save data.
        verifyTextStamp();

        StickerInfo info = currentSticker.getStickerInfo();

        if (info.isEmptyTextBalloon()) {
            info.initSaveTextBalloon();
        }

        info.resetObsId();              // before save, reset saved obs id (for make new obs id)
        // Editing ends only once the model reports the save is done.
        model.saveStickerInfo(info, new Runnable() {
            @Override
            public void run() {
                onEditEnd();
            }
        });
    }

    private void verifyTextStamp() {
        if (currentSticker != null) {
            currentSticker.verifyTextStamp();
        }
    }

    public boolean onSingleTapConfirmedByPager(MotionEvent e) {
        boolean handled = false;
        // Acts only when the stamp controller accepts the tap. It then logs the tap, plays a click
        // and enters edit mode; otherwise it returns false.
        if (stampController.onSingleTapConfirmedByPager(e)) {
            StickerEditActivity activity = ((StickerEditActivity) owner);
            NStatHelper.sendEvent(activity.getNStatAreaCode(), "faceedittap", getStickerId());
            SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);

            onEditStart();
            handled = true;
        }

        return handled;
    }

    public void onEditStart() {
        // Edit requests during the intro animation are ignored.
        if (stickerEditView.animating) {
            return;
        }

        stickerEditView.hideFaceRectOnPager();

        // The sticker is re-selected from the model's pager position, so editing always targets
        // the page now shown.
        setCurrentSticker(model.getPagerPosition(), model.getStickerInfoByPosition(model.getPagerPosition()));
        new StickerMaker().prepareBitmapInContainerAsync(currentSticker.getStickerInfo(), new StickerMaker.OnPrepareCompletedListener() {
            @Override
            public boolean doInBackground() {
                // Runs inside StickerMaker's async preparation; its result becomes success.
                return currentSticker.loadDrawable();
            }

            @Override
            public void onPrepareCompleted(boolean success) {
                if (!success) {
                    // Confirming this dialog ends editing, but the statements below run whether or
                    // not loading succeeded.
                    CustomAlertDialog.show(owner, R.string.temporary_error, R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onEditEnd();
                        }
                    });
                }

                stampController.setSticker(currentSticker, stickerView);

                stampController.onEditStart();
                model.setIsEditingNow(true);

                // The baseline is taken after loading and before any edit, so isModified starts
                // out false.
                model.setInitialSavedInfo(currentSticker.getStickerInfo().getSaveInfo());
                stickerEditView.toggleEditModeViews(StickerEditorView.ToggleEditModeType.INTO_EDITMODE);

            }
        }, owner);
    }

    public void onEditEnd() {
        model.setIsEditingNow(false);

        // Direct edit mode has no pager to return to, so the activity finishes instead.
        if (model.isDirectEditMode()) {
            ((StickerEditActivity) owner).finishEditActivity();
        } else {
            stickerEditView.toggleEditModeViews(StickerEditorView.ToggleEditModeType.OUT_FROM_EDITMODE);
            stickerEditView.refreshViewPager();
            stickerEditView.setEditDoneButtonEnabled(false);

            FilteredBitmapContainer cacheContainer = BeanContainerImpl.instance().getBean(FilteredBitmapContainer.class);

            // Outside temp mode the shared filtered-bitmap cache is cleared.
            if (!model.isTempMode()) {
                cacheContainer.clear();

            }

            // Bitmaps held by the view and the sticker are released, and the pager thumbnail is
            // rebuilt from the final sticker info.
            stickerView.recycle();
            currentSticker.recycleDrawable();
            animationController.updateAnimationThumbnail(currentSticker.getStickerInfo());

        }
    }

    public boolean isModified() {
        boolean isModified = false;
        if (currentSticker != null) {
            // The Sticker's state is written into its SaveInfo first, so the comparison sees the
            // latest edits. Returns false when there is no current sticker.
            currentSticker.updateSavedInfo();
            SaveInfo currentSaveInfo = currentSticker.getStickerInfo().getSaveInfo();
            isModified = !currentSaveInfo.equals(model.getInitialSavedInfo());
        }
        return isModified;
    }

    @Override
    public void onModified() {
        // Called after each edit, so the done button is enabled exactly when isModified is true.
        stickerEditView.setEditDoneButtonEnabled(isModified());
    }

    public void saveImageToExternal() {
        StickerInfo info = new StickerInfo(currentSticker.getStickerInfo());
        SaveUtils saveUtils = new SaveUtils(owner);
        // After saving, the filtered cache is cleared outside temp mode, and a toast shows either
        // the camera-roll message or the failure message.
        saveUtils.saveToExternal(info, new SaveUtils.OnSaveCompletedListener() {
            @Override
            public void onSaveCompleted(boolean success) {
                if (!model.isTempMode()) {
                    FilteredBitmapContainer cacheContainer = BeanContainerImpl.instance().getBean(FilteredBitmapContainer.class);
                    cacheContainer.clear();
                }
                CustomToastHelper.show((success ? R.string.alert_saved_to_camera_roll : R.string.resource_bitmap_save_failed),
                        success ? R.drawable.tooltip_check : R.drawable.tooltip_notify);
            }
        });
    }

    /**
     * Handles back only in edit mode and when no text-input animation is running. With no changes
     * it resets and ends editing directly; with changes it asks first. It returns true in both
     * cases and false otherwise, so the caller can handle back itself.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        // if in edit mode
        if (stickerView.isShown() && model.getCurrentTextInputMode() != StickerEditModel.TextInputMode.RUNNING_ANIMATION && !stickerEditView.isStickerViewPagerAndStickerViewShown()) {
            // if nothing changed
            if (!isModified()) {
                resetCurrentSticker();
                stickerEditView.setEditDoneButtonEnabled(false);
                onEditEnd();
                handled = true;
            } else {
                // Stamp events stay blocked until the dialog is answered, whichever button is
                // pressed.
                stampController.setPreventEvent(true);
                CustomAlertDialog.show(owner,
                        R.string.alert_something_changed_do_you_want_to_cancel,
                        R.string.alert_cancel,
                        R.string.no,
                        0xffff3e34,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stampController.setPreventEvent(false);

                                // Any button except the positive one keeps editing and only plays
                                // a click.
                                if (which != DialogInterface.BUTTON_POSITIVE) {
                                    SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
                                    return;
                                }

                                resetCurrentSticker();
                                stickerEditView.setEditDoneButtonEnabled(false);
                                onEditEnd();
                                SoundEffectManager.playSound(SoundEffectManager.SoundType.CLICK_GLOBAL_1);
                            }
                        },
                        null);
                // Plays as the confirmation dialog appears.
                SoundEffectManager.playSound(SoundEffectManager.SoundType.TRASH_POPUP);
                handled = true;
            }
        }
        return handled;
    }

    public void setIgnoreTouchEvent(boolean v) {
        stampController.setIgnoreTouchEvent(v);
    }

    public void shareWithAppType(final SharingUtils.ShareAppType appType) {
        // The progress dialog stays up through the background step and the cache save, and is
        // dismissed on every failure path or just before sharing.
        final SimpleProgressDialog simpleProgDialog = new SimpleProgressDialog(owner);
        simpleProgDialog.show();

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            Bitmap bitmap;
            String path;
            String filePath;
            File externalFilesDir;

            final static String EXTERNAL_FILES_DIR_EXCEPTION = "External File Directory returns null";

            @Override
            public boolean executeExceptionSafely() throws Exception {

                StickerMaker maker = new StickerMaker();
                // Renders the edited image from the current sticker info in the background step.
                bitmap = maker.makeEditedImage(owner, getStickerInfo(), true, true);

                externalFilesDir = PlatformUtils.getExternalFilesDir();
                if (externalFilesDir == null) {
                    throw new Exception(EXTERNAL_FILES_DIR_EXCEPTION);
                }

                path = externalFilesDir.getPath() + "/share";
                String nomediaFolderPath = path + "/.nomedia";
                File file = new File(nomediaFolderPath);
                // mkdirs creates the share folder and the .nomedia folder inside it in one call.
                file.mkdirs();

                File dir = new File(path);
                File[] children = dir.listFiles();
                // listFiles can return null; a count of 0 then skips the loop. Each listed entry
                // is deleted.
                int length = children != null ? children.length : 0;
                for (int i = 0; i < length; i++) {
                    children[i].delete();
                }

                return true;
            }

            @Override
            public void onResult(boolean isSuccess, Exception exception) {

                if (exception != null) {
                    // An identity check works here because the message is the same constant string
                    // object passed to the exception's constructor.
                    if (exception.getMessage() == EXTERNAL_FILES_DIR_EXCEPTION) {
                        onInitFailed(R.string.resource_bitmap_save_failed);
                    } else {
                        onInitFailed(R.string.temporary_error);
                    }
                } else if (!isSuccess) {
                    onInitFailed(R.string.temporary_error);
                }
                if (exception != null || !isSuccess) {
                    AlertDialogHelper.dismissDialogSafely(simpleProgDialog);
                    return;
                }

                SaveUtils saveUtils = new SaveUtils(owner);
                // The image is saved under the sticker's id in the share folder; the returned path
                // goes into filePath, which the callback reads when sharing.
                filePath = saveUtils.saveCache(bitmap, path, getStickerInfo().getJsonInfo().stickerId, new SaveUtils.OnSaveCompletedListener() {
                    @Override
                    public void onSaveCompleted(boolean success) {
                        if (!success) {
                            onInitFailed(R.string.resource_bitmap_save_failed);
                            AlertDialogHelper.dismissDialogSafely(simpleProgDialog);
                            return;
                        }

                        AlertDialogHelper.dismissDialogSafely(simpleProgDialog);
                        SharingUtils.shareWithAppType(owner, filePath, appType, getStickerInfo(), ((StickerEditActivity) owner).getNStatAreaCode());
                    }
                });
            }

        }).execute();
    }

    private void onInitFailed(int resId) {
        // A one-button alert with no click listener; pressing it only closes the alert.
        CustomAlertDialog.show(owner, resId, R.string.confirm, null);
    }

}
