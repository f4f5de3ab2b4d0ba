/*
 * Drives the sticker edit screen. load() renders the big sticker image in the background, shows
 * the edit layout and calls onEditStart(), which binds the Sticker to StampController and
 * StickerView and records the initial saved info. isModified() compares the sticker's current item
 * data against that initial info, and its result sets the done button and decides whether
 * back-press asks for confirmation. Other handlers cover sharing, LINE sending, favorite, delete
 * and retake. makeStickerForProfile() and makeStickerForMessage() each create a new CountDownLatch
 * that callers get from getBigStickerLatch() and wait on until the big sticker is ready.
 */
package com.linecorp.selfiecon.edit.controller;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.SelfieApplication;
import com.linecorp.selfiecon.activity.CameraActivity;
import com.linecorp.selfiecon.activity.MainActivity;
import com.linecorp.selfiecon.activity.StickerEditActivity;
import com.linecorp.selfiecon.activity.StickerShareFragment;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.common.exception.OutOfMemoryException;
import com.linecorp.selfiecon.core.controller.FilterAdapter;
import com.linecorp.selfiecon.core.controller.StickerMaker;
import com.linecorp.selfiecon.core.controller.StickerRemover;
import com.linecorp.selfiecon.core.model.BalloonItem;
import com.linecorp.selfiecon.core.model.FilteredBitmapContainer;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.core.model.StickerJsonModel430;
import com.linecorp.selfiecon.core.model.StickerModel;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.detail.line.SendToLineFragment;
import com.linecorp.selfiecon.edit.listener.OnModifiedListener;
import com.linecorp.selfiecon.edit.model.StickerEditModel;
import com.linecorp.selfiecon.edit.stamp.StampController;
import com.linecorp.selfiecon.edit.stamp.TextBalloonStamp;
import com.linecorp.selfiecon.edit.sticker.Sticker;
import com.linecorp.selfiecon.edit.sticker.StickerView;
import com.linecorp.selfiecon.edit.view.StickerEditorView;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.line.FromLineModel;
import com.linecorp.selfiecon.line.LineSDKApi;
import com.linecorp.selfiecon.line.net.ApiResult;
import com.linecorp.selfiecon.main.MainModel;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.CustomSnackBarHelper;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.selfiecon.utils.RawImageFileCacherExImpl;
import com.linecorp.selfiecon.utils.RunnableSafely;
import com.linecorp.selfiecon.utils.SaveUtils;
import com.linecorp.selfiecon.utils.SharingUtils;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.device.NetworkUtils;
import com.linecorp.selfiecon.utils.graphic.ImageUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

/**
 * Implements OnModifiedListener because the constructor passes this instance to StampController,
 * so every stamp edit calls back into onModified() and the done button's enabled state is
 * recomputed.
 */
public class StickerEditController implements OnModifiedListener {
    private static final LogObject LOG = new LogObject("StickerEditModel");

    private final Activity owner;
    private final StickerEditModel model;
    private final StickerEditorView stickerEditView;
    private FromLineModel fromLineModel;
    /**
     * Volatile because the activity lifecycle sets it while load() may read it. It is checked only
     * once, at the start of load(), so completion callbacks already scheduled still run.
     */
    private volatile boolean isDestroyed = false;

    private final TextEditController textEditController;
    private final StampController stampController;

    /**
     * Stays null until load() finds a StickerModel. onSelectBalloon, saveStickerInfo, onEditStart
     * and the makeSticker methods dereference it directly, so load() must have run first.
     */
    private Sticker currentSticker;
    private StickerView stickerView;

    /**
     * Replaced by a fresh latch with count 1 on each makeStickerForProfile or
     * makeStickerForMessage call. It is null before the first such call.
     */
    private CountDownLatch bigStickerLatch;

    public StickerEditController(Activity owner, final StickerEditModel model, StickerEditorView stickerEditView, FromLineModel fromLineModel) {
        this.owner = owner;
        this.model = model;
        this.stickerEditView = stickerEditView;

        this.fromLineModel = fromLineModel;

        textEditController = new TextEditController(owner);
        stampController = new StampController(owner, model, stickerEditView, textEditController, this);
        stickerView = stickerEditView.getStickerView();

        // Registering here routes the editor view's layout changes to onStickerLayoutChanged,
        // which switches the view between 3x4 mode and the other layout.
        stickerEditView.registerStickerSizeHandler(this);

        // Bridges the model's balloon-list flag to the view, so onBalloonListClicked only has to
        // flip the model value.
        model.setStickerEditModelChangeListener(new StickerEditModel.StickerEditModelChangeListener() {
            @Override
            public void onIsBalloonListShowChanged(boolean isBalloonListShow) {
                onModelIsBalloonListShowChanged(isBalloonListShow);
            }
        });

        // The more-menu is shown only when editing an existing sticker. The done button starts
        // enabled only in the camera flow, which may finish without any edits; onModified keeps
        // that rule.
        needUpdateMoreMenuButton(!model.isFromCamera());
        updateEditDoneButtonEnabled(model.isFromCamera());
    }

    public void onStickerLayoutChanged(boolean isStickerLayout3x4) {
        stickerEditView.setIs3x4Mode(isStickerLayout3x4);
    }

    public void setDestroyed(boolean destroyed) {
        this.isDestroyed = destroyed;
    }

    /**
     * Does nothing if the controller is already marked destroyed or the model has no StickerModel.
     * In that case currentSticker stays null and the edit layout is never made visible.
     */
    public void load() {
        if (!isDestroyed) {
            StickerModel model = this.model.getStickerModel();
            if (model != null) {
                // The Sticker is created before the asynchronous render starts so the completion
                // callback can call setFaceTransformInfo on it.
                currentSticker = new Sticker(owner, model);

                StickerMaker stickerMaker = new StickerMaker();
                stickerMaker.makeBigAsync(model, new StickerMaker.OnMakeCompletedListener() {
                    @Override
                    public void onMakeCompleted(Bitmap stickerImage) {
                        currentSticker.setFaceTransformInfo();

                        // If storing the bitmap throws, the code shows an error toast and returns
                        // early. The edit root layout then stays hidden and onEditStart() is never
                        // reached.
                        try {
                            StickerEditController.this.model.setStickerBitmap(stickerImage);
                        } catch (Exception e) {
                            LOG.warn(e.getMessage(), e);
                            CustomToastHelper.showErrorMessage(R.string.temporary_error, e);

                            return;
                        }

                        // View visibility and onEditStart() must run on the UI thread, so they are
                        // posted there rather than run inside the maker's callback.
                        owner.runOnUiThread(new RunnableSafely() {
                            @Override
                            public void runSafely() throws Exception {
                                RawImageFileCacherExImpl fileCacher = FilterAdapter.getFileCacher();
                                // The filter file cache is cleared once the big image exists,
                                // before editing begins.
                                fileCacher.clearCache();

                                owner.findViewById(R.id.edit_root_layout).setVisibility(View.VISIBLE);

                                onEditStart();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Any exception from preparing the container bitmap is swallowed, so resume always continues
     * after the text controller has been resumed.
     */
    public void onResume() {
        textEditController.onResume();
        try {
            FilteredBitmapContainer.getInstance().prepareBitmapInContainer(model.getStickerModel());
        } catch (Exception e) {
        }
    }

    public void onPause() {
        textEditController.onPause();
    }

    /**
     * The balloon is applied to the sticker's text stamp and to StampController. onModified() then
     * recomputes the done button and invalidate() redraws the sticker.
     */
    public void onSelectBalloon(BalloonItem item) {
        currentSticker.getTextBalloonStamp().onSelectBalloon(item, false);
        stampController.onSelectTextBalloon(item);

        onModified();
        stickerView.invalidate();
    }

    public BalloonItem getSelectedBalloon() {
        TextBalloonStamp balloonStamp = currentSticker.getTextBalloonStamp();
        return balloonStamp.getBalloonItem();
    }

    /**
     * Logs only in debug builds; the logged position is always 0. Both StampController and
     * StickerView get the same currentSticker, and the view also gets the face count from the core
     * data.
     */
    public void setCurrentSticker(StickerEditModel stickerModel) {
        if (AppConfig.isDebug()) {
            LOG.info(String.format("StickerEditController.setCurrentSticker at (id = %d, position = %d, imageBalloonInfo = %s )",
                    stickerModel.getStickerModel().getItemData().id, 0,
                    stickerModel.getStickerModel().getItemData().imageBalloonInfo.isExist()));
        }
        stampController.setSticker(currentSticker, stickerView);
        stickerView.setSticker(currentSticker, stickerModel.getStickerModel().getCoreData().getFaceCount());
    }

    /**
     * Posts a StickerEditedEvent carrying a null sticker and false, and only when a sticker
     * exists.
     */
    public void resetCurrentSticker() {
        if (currentSticker != null) {
            EventBus.getDefault().post(new EventBusType.StickerEditedEvent(null, false));
        }
    }

    public StickerModel getStickerInfo() {
        return (currentSticker == null) ? null : currentSticker.getStickerModel();
    }

    /**
     * Returns null when there is no current sticker or its StickerModel has no JSON model;
     * otherwise returns the JSON stickerId.
     */
    public String getStickerId() {
        String result = null;
        StickerModel stickerModel = getStickerInfo();
        if (stickerModel != null) {
            StickerJsonModel430 stickerJson = stickerModel.getStickerJson();
            if (stickerJson != null) {
                result = stickerJson.stickerId;
            }
        }

        return result;
    }

    /**
     * The order matters: the text stamp is verified first, then the current edit state is written
     * into the item data, and only then is it persisted. For a sticker never saved before, an
     * empty text balloon gets save defaults and the obs id is reset before the model's
     * saveStickerInfo runs onInsertFinished.
     */
    public void saveStickerInfo(Runnable onInsertFinished) {
        verifyTextStamp();

        currentSticker.updateSavedInfo(currentSticker.getStickerModel().getItemData());

        StickerModel model = currentSticker.getStickerModel();

        if (!this.model.isStickerSaved()) {
            if (model.isEmptyTextBalloon()) {
                model.initSaveTextBalloon();
            }

            model.resetObsId();
        }

        this.model.saveStickerInfo(model, onInsertFinished);
    }

    private void verifyTextStamp() {
        if (currentSticker != null) {
            currentSticker.verifyTextStamp();
        }
    }

    /**
     * Returns true only when StampController consumed the tap. In that case edit mode is
     * re-entered through onEditStart(), which rebinds the sticker and reloads its drawable.
     */
    public boolean onSingleTapConfirmedByPager(MotionEvent e) {
        boolean isChanged = false;
        if (stampController.onSingleTapConfirmedByPager(e)) {
            onEditStart();
            isChanged = true;
        }

        return isChanged;
    }

    /**
     * setCurrentSticker runs synchronously and loadDrawable runs in the background. onResult
     * always completes the setup, even after a failure: the error dialog is shown, and its confirm
     * button later calls onEditEnd(false). The initial saved info recorded here is the baseline
     * that isModified() compares against.
     */
    public void onEditStart() {
        setCurrentSticker(model);

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                return currentSticker.loadDrawable();
            }

            @Override
            public void onResult(boolean succeeded, Exception e) {
                if (!succeeded) {
                    CustomAlertDialog.show(owner, R.string.temporary_error, R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onEditEnd(false);
                                }
                            });

                    if (AppConfig.isDebug() && e != null) {
                        e.printStackTrace();
                    }
                }

                stampController.setSticker(currentSticker, stickerView);
                stampController.onEditStart();

                model.setIsEditingNow(true);
                model.setInitialSavedInfo(currentSticker.getStickerModel().getItemData());

                stickerEditView.toggleEditModeViews();
            }
        }).execute();
    }

    /**
     * Releases the view's resources and the sticker drawable first. A saved or done exit then
     * opens the main activity on the HISTORY page; any other exit finishes the edit activity and
     * slides right in the camera flow or down otherwise.
     */
    public void onEditEnd(boolean isSaveOrDone) {
        model.setIsEditingNow(false);
        stickerView.recycle();
        if (currentSticker != null) {
            currentSticker.recycleDrawable();
        }

        if (isSaveOrDone) {
            // The LaunchParam this activity was started with is forwarded unchanged to the next
            // screen.
            Intent intent = owner.getIntent();
            LaunchParam paramLaunchParam = intent.getParcelableExtra("paramLaunchParam");
            MainActivity.startActivity(paramLaunchParam, owner, MainModel.MainPageType.HISTORY);
            owner.overridePendingTransition(R.anim.fade_in, R.anim.exit_to_bottom);
        } else {
            ((StickerEditActivity) owner).finishEditActivity();
            if (model.isFromCamera()) {
                owner.overridePendingTransition(R.anim.hold, R.anim.exit_to_right);
            } else {
                owner.overridePendingTransition(R.anim.hold, R.anim.exit_to_bottom);
            }
        }
    }

    /**
     * Passes the initial saved info to updateSavedInfo, then compares the sticker model's item
     * data to it with equals. Returns false when there is no current sticker.
     */
    public boolean isModified() {
        boolean isStickerChanged = false;

        if (currentSticker != null) {
            currentSticker.updateSavedInfo(model.getInitialSavedInfo());
            StickerItemData updatedStickerInfo = currentSticker.getStickerModel().getItemData();
            isStickerChanged = !updatedStickerInfo.equals(model.getInitialSavedInfo());
        }

        return isStickerChanged;
    }

    /**
     * Example: with a gallery sticker and no changes, isModified() is false and isFromCamera() is
     * false, so the button is disabled. With a camera sticker it stays enabled whatever
     * isModified() returns.
     */
    @Override
    public void onModified() {
        updateEditDoneButtonEnabled(isModified() || model.isFromCamera());
    }

    private void updateEditDoneButtonEnabled(boolean enabled) {
        stickerEditView.setEditDoneButtonEnabled(enabled);
    }

    /**
     * Returns false only while the text-input animation is running, which leaves the press to the
     * caller. The camera flow always asks for confirmation, a modified existing sticker also asks,
     * and an unmodified one exits at once.
     */
    public boolean onBackPressed() {
        if (model.getCurrentTextInputMode() == StickerEditModel.TextInputMode.RUNNING_ANIMATION) {
            return false;
        }

        if (model.isFromCamera()) {
            showAlertDialogAndFinish(R.string.alert_edit_return, R.string.btn_return_camera, R.string.no);
            return true;
        } else if (model.getInitialSavedInfo() != null && isModified()) {
            showAlertDialogAndFinish(R.string.alert_something_changed_do_you_want_to_cancel, R.string.alert_cancel, R.string.no);
            return true;
        }

        resetCurrentSticker();
        updateEditDoneButtonEnabled(false);
        onEditEnd(false);
        return true;
    }

    /**
     * Stamp events are blocked while the dialog is open and unblocked by either button. Any button
     * other than DialogInterface.BUTTON_POSITIVE (-1) only records a cancel event and keeps
     * editing.
     */
    private void showAlertDialogAndFinish(int titleId, int positiveButtonId, int negativeButtonId) {
        stampController.setPreventEvent(true);

        CustomAlertDialog.show(owner, titleId, positiveButtonId, negativeButtonId,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stampController.setPreventEvent(false);

                        if (which != -1) {
                            NStatHelper.sendEvent(model.isFromCamera() ? "tke" : "ste", "alertcancelbutton");
                            return;
                        }

                        NStatHelper.sendEvent(model.isFromCamera() ? "tke" : "ste", "alertreturnbutton");

                        // This local variable shadows the model field. An empty text balloon gets
                        // save defaults before the exit, the same as in saveStickerInfo for
                        // unsaved stickers.
                        StickerModel model = currentSticker.getStickerModel();
                        if (model.isEmptyTextBalloon()) {
                            model.initSaveTextBalloon();
                        }

                        resetCurrentSticker();
                        updateEditDoneButtonEnabled(false);
                        onEditEnd(false);
                    }
                }, null);
    }


    /**
     * Statistics are sent only when isClickAction is true. The re-entry after login passes false
     * so the tap is not counted twice. Example docId: stickerId "s1" with balloonId "b2" gives
     * "s1,b2"; with no text balloon it gives "s1,".
     */
    public void onClickLineButton(final boolean isClickAction, final boolean sendDirectly) {
        final StickerModel stickerModel = model.getStickerModel();
        if (isClickAction) {
            String docId = String.format(
                    "%s,%s",
                    stickerModel.stickerId,
                    stickerModel.getItemData().textBalloonItem == null ? ""
                            : stickerModel.getItemData().textBalloonItem.balloonId);

            if (model.isFromCamera()) {
                if (sendDirectly) {
                    NStatHelper.sendEvent("tke_lin", "sendlinebutton", docId);
                } else {
                    NStatHelper.sendEvent("tke", "linebutton");
                }
            } else {
                if (sendDirectly) {
                    NStatHelper.sendEvent("ste_lin", "sendlinebutton", docId);
                } else {
                    NStatHelper.sendEvent("ste", "linebutton");
                }
            }
        }

        // If the target app is missing, its store page is opened and nothing is sent.
        if (!SharingUtils.ShareAppType.LINE_TIMELINE.isInstalledApp(owner)) {
            SharingUtils.startMarketDetailActivity(owner, SharingUtils.ShareAppType.LINE_TIMELINE.packageName);
        } else {
            final LineSDKApi lineSdkApi = new LineSDKApi(owner);
            // Without a login, a network connection is required before login starts. After a
            // successful login the same flow runs again on the UI thread, unless the activity is
            // finishing. A failed login shows an error and logs the user out.
            if (!lineSdkApi.isLogin()) {
                if (!NetworkUtils.isNetworkConnected()) {
                    CustomSnackBarHelper.showError(owner, R.string.alert_error_network_default);
                } else {
                    lineSdkApi.login(new LineSDKApi.LineSdkApiListener() {
                        @Override
                        public void onCompleted(ApiResult apiResult) {
                            if (apiResult.resultType == ApiResult.ResultType.SUCCEED) {
                                owner.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!owner.isFinishing()) {
                                            onClickLineButton(false, sendDirectly);
                                        }
                                    }
                                });
                            } else {
                                CustomSnackBarHelper.showError(owner, R.string.share_line_disallowed);
                                lineSdkApi.logout();
                            }
                        }
                    });
                }
            } else {
                // A direct send first writes the current edit state into the item data so the sent
                // sticker matches the screen. Otherwise SendToLineFragment is placed in the share
                // container; commitAllowingStateLoss lets the transaction go through even after
                // the activity's state was saved.
                if (sendDirectly) {
                    currentSticker.updateSavedInfo(currentSticker.getStickerModel().getItemData());
                    fromLineModel.onClickSend(currentSticker.getStickerModel(), owner.findViewById(R.id.send_to_line_direct_btn));
                } else {
                    FragmentManager fm = owner.getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    ft.replace(R.id.edit_share_fragment_container, new SendToLineFragment(), "sendToLineFragment");

                    ft.commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * The docId has the same "stickerId,balloonId" form as in onClickLineButton, but it is sent
     * only when the app was launched from LINE.
     */
    public void onClickShareButton() {

        String docId = String.format(
                "%s,%s",
                model.getStickerModel().stickerId,
                model.getStickerModel().getItemData().textBalloonItem == null ? ""
                        : model.getStickerModel().getItemData().textBalloonItem.balloonId);

        if (model.isFromCamera()) {
            if (fromLineModel.isLaunchFromLine()) {
                NStatHelper.sendEvent("tke_lin", "sharebutton", docId);
            } else {
                NStatHelper.sendEvent("tke", "sharebutton");
            }
        } else {
            if (fromLineModel.isLaunchFromLine()) {
                NStatHelper.sendEvent("ste_lin", "sharebutton", docId);
            } else {
                NStatHelper.sendEvent("ste", "sharebutton");
            }
        }

        FragmentManager fm = owner.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The share fragment replaces whatever is in the same container that SendToLineFragment
        // uses.
        ft.replace(R.id.edit_share_fragment_container, new StickerShareFragment(), "detailShareFragment");

        ft.commit();

        // Saving to file starts right after the fragment commit, and the completion callback does
        // nothing with the result.
        model.saveStickerToFile(true, new SaveUtils.OnSaveCompletedListener() {

            @Override
            public void onSaveCompleted(boolean success) {

            }
        });
    }


    /**
     * Builds one-element key and data lists for the current sticker. After removal, the in-memory
     * container drops the item and re-syncs its indices, two database events are posted, and the
     * activity finishes.
     */
    public void delete() {
        final List<Long> keyList = new ArrayList<Long>();
        final List<StickerItemData> list = new ArrayList<StickerItemData>();
        StickerItemData itemData = model.getStickerModel().getItemData();
        keyList.add(itemData.id);
        list.add(itemData);

        StickerRemover.remove(SelfieApplication.getContext(), keyList, list, new StickerRemover.OnRemoveCompleteListener() {
            @Override
            public void onRemoveComplete() {
                StickerModelContainer.getInstance().itemDataList.removeAll(list);
                StickerModelContainer.getInstance().syncItemDataIndex();
                EventBus.getDefault().post(EventBusType.EVENT_DATABASE_UPDATED);
                EventBus.getDefault().post(EventBusType.EVENT_DATABASE_DELETED_FROM_DETAIL);
                owner.finish();
            }
        });
    }

    /**
     * Toggles the favorite flag. Example: isFavorite false becomes true, which sends
     * "favoritebuttonon" with the stickerId and shows the added message. favoriteDate is set to
     * now in both directions, and the row is written, the container closed and the icon refreshed.
     */
    public void favorite() {
        DBContainer dbContainer = new DBContainer();

        StickerItemData itemData = model.getStickerModel().getItemData();

        boolean changedIsFavorite = !itemData.isFavorite;


        if (changedIsFavorite) {
            NStatHelper.sendEvent("ste", "favoritebuttonon", itemData.stickerId);
            CustomSnackBarHelper.show(owner, R.string.gallery_complete_favorite_added);
        } else {
            NStatHelper.sendEvent("ste", "favoritebuttonoff");
            CustomSnackBarHelper.show(owner, R.string.gallery_complete_favorite_remove);
        }

        itemData.isFavorite = changedIsFavorite;
        itemData.favoriteDate = new Date(System.currentTimeMillis());

        dbContainer.hyStickerDao.insertOrUpdate(itemData.id, itemData);
        dbContainer.close();

        EventBus.getDefault().post(EventBusType.EVENT_DATABASE_UPDATED);

        needUpdateEditIconFavorite(changedIsFavorite);
    }

    public void needUpdateEditIconFavorite(boolean isFavorite) {
        stickerEditView.onUpdateEditIconFavorite(isFavorite);
    }

    public void needUpdateMoreMenuButton(boolean isShowMoreMenuButton) {
        stickerEditView.updateMoreMenuButton(isShowMoreMenuButton);
    }

    /**
     * Listeners are passed in the order favorite, retake, delete. The favorite icon is then synced
     * with the item's current flag so the menu shows the right state.
     */
    public void onClickMoreButton() {
        stickerEditView.showMenuDialog(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favorite();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetake();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClicked();
            }
        });

        needUpdateEditIconFavorite(model.getStickerModel().getItemData().isFavorite);
    }

    /**
     * A confirmation dialog is shown; only its positive button calls delete(). The format argument
     * 1 fills the photo count in the message.
     */
    private void onDeleteClicked() {
        NStatHelper.sendEvent("ste", "stickerdeletebutton");
        CustomAlertDialog.Builder deleteAlertDialogBuilder = new CustomAlertDialog.Builder(
                owner);

        deleteAlertDialogBuilder
                .setMessage(owner.getResources().getString(R.string.detail_confirm_delete_photo, 1))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete();
                    }
                })
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Opens the camera from the edit screen with the same LaunchParam and this sticker's id.
     */
    public void onRetake() {
        NStatHelper.sendEvent("ste", "retakestickerbutton");

        Intent data = owner.getIntent();
        LaunchParam paramLaunchParam = data.getParcelableExtra("paramLaunchParam");
        CameraActivity.startActivityFromEdit(paramLaunchParam, owner, model.getStickerModel().stickerId);
        owner.overridePendingTransition(R.anim.enter_from_right, R.anim.hold);
    }

    /**
     * Only the model flag changes here; the listener registered in the constructor updates the
     * view.
     */
    public void onBalloonListClicked() {
        model.setBalloonListShow(!model.getBalloonListShow());
    }

    public void onModelIsBalloonListShowChanged(boolean isBalloonListShow) {
        stickerEditView.setBalloonListVisibility(isBalloonListShow);
    }

    /**
     * When the sticker was modified, the big image is re-rendered from the current edit state,
     * then stored and saved on the UI thread; otherwise the existing bitmap is saved. In both
     * paths the latch counts down when saving completes, whatever the success flag, so waiters on
     * getBigStickerLatch() are released.
     */
    public void makeStickerForProfile() {
        bigStickerLatch = new CountDownLatch(1);

        if (isModified()) {
            currentSticker.updateSavedInfo(currentSticker.getStickerModel().getItemData());

            StickerMaker stickerMaker = new StickerMaker();
            stickerMaker.makeBigAsync(currentSticker.getStickerModel(), new StickerMaker.OnMakeCompletedListener() {
                @Override
                public void onMakeCompleted(final Bitmap stickerImage) {
                    owner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RawImageFileCacherExImpl fileCacher = FilterAdapter.getFileCacher();
                            fileCacher.clearCache();

                            model.setStickerBitmap(stickerImage);

                            model.saveStickerToFile(false, new SaveUtils.OnSaveCompletedListener() {
                                @Override
                                public void onSaveCompleted(boolean success) {
                                    bigStickerLatch.countDown();
                                }
                            });
                        }
                    });
                }
            });
        } else {
            model.saveStickerToFile(false, new SaveUtils.OnSaveCompletedListener() {
                @Override
                public void onSaveCompleted(boolean success) {
                    bigStickerLatch.countDown();
                }
            });
        }
    }

    /**
     * Returns null until a makeSticker method has run; otherwise returns the latch from the most
     * recent call.
     */
    public CountDownLatch getBigStickerLatch() {
        return bigStickerLatch;
    }

    /**
     * Always re-renders, using the validation variant, and converts the result with
     * createBitmapForLineSend. Exceptions and Errors, including out-of-memory ones, are caught,
     * and the finally block counts the latch down, so waiters are released on failure too. The
     * runnable is posted to the UI thread in every case when it is not null.
     */
    public void makeStickerForMessage(final Runnable runnable) {
        bigStickerLatch = new CountDownLatch(1);

        currentSticker.updateSavedInfo(currentSticker.getStickerModel().getItemData());

        StickerMaker stickerMaker = new StickerMaker();
        stickerMaker.makeBigValidationAsync(currentSticker.getStickerModel(), new StickerMaker.OnMakeCompletedListener() {
            @Override
            public void onMakeCompleted(Bitmap stickerImage) {
                try {
                    model.setStickerBitmap(ImageUtils.createBitmapForLineSend(stickerImage, true));
                } catch (Exception e) {
                    if (e instanceof OutOfMemoryException) {
                        CustomToastHelper.showErrorMessage(R.string.exception_out_of_memory, e);
                    }
                    LOG.error(e);
                } catch (Error error) {
                    if (error instanceof OutOfMemoryError) {
                        CustomToastHelper.showErrorMessage(R.string.exception_out_of_memory, error);
                    }
                    LOG.error(error);
                } finally {
                    bigStickerLatch.countDown();
                }

                if (runnable != null) {
                    owner.runOnUiThread(runnable);
                }
            }
        });
    }
}
