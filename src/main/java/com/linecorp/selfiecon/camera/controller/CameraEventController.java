/*
 * Turns camera-screen user input and greenrobot EventBus events into changes on the shared
 * CameraModel. It calls into CameraController for camera, gallery and sticker work, and passes
 * each change on to the registered CameraModelChangedListener objects. The constructor registers
 * the instance on the default EventBus, so release() has to be called when the screen goes away;
 * until then the onEventMainThread methods are delivered on the main thread. Most user handlers
 * first log a statistics event, with the prefix "tkc" on the confirm screen and "tak" otherwise,
 * then update the model and notify listeners. A completed large sticker download reruns face
 * detection and saves camera data, and a successful CameraDataSavedEvent opens the sticker edit
 * screen.
 */
package com.linecorp.selfiecon.camera.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.activity.StickerEditActivity;
import com.linecorp.selfiecon.activity.param.LaunchParam;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.model.GalleryModel;
import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;
import com.linecorp.selfiecon.camera.view.GLRenderer;
import com.linecorp.selfiecon.core.ImageSizeType;
import com.linecorp.selfiecon.core.model.FilteredBitmapContainer;
import com.linecorp.selfiecon.core.model.StickerCoreData;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.core.model.StickerType;
import com.linecorp.selfiecon.edit.model.StickerEditCameraModel;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.jobs.CameraDataSaveJob;
import com.linecorp.selfiecon.infra.jobs.StickerDownloadJob;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.storage.preference.HeadShotPreference;
import com.linecorp.selfiecon.utils.CustomAlertDialog;
import com.linecorp.selfiecon.utils.RunnableSafely;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class CameraEventController {

    private static final LogObject LOG = LogTag.LOG_CAMERA;
    /**
     * Vibration length in milliseconds for shutter feedback, passed to Vibrator.vibrate.
     */
    private static final int SHUTTER_VIBRATE_DURATION = 12;

    private final Activity owner;
    private final CameraController controller;
    private final CameraModel model;
    /**
     * Set on the first brightness change and never cleared here, so the brightness-bar statistic
     * is sent at most once per controller instance.
     */
    private boolean brightnessChangedNClick;
    /**
     * Runs 3000 ms after onTabTakeLayer shows the brightness seek bar, and switches the bar to
     * SHOW_WITH_ALPHA.
     */
    private final RunnableSafely brightnessRunnable;

    /**
     * Listeners are called in registration order; duplicates are not filtered, so a listener added
     * twice is notified twice.
     */
    private List<CameraModelChangedListener> cameraModelChangedListeners = new ArrayList<>();

    public CameraEventController(final Activity owner, final CameraController controller, final CameraModel model) {
        this.owner = owner;
        this.controller = controller;
        this.model = model;
        brightnessRunnable = new RunnableSafely() {
            @Override
            public void runSafely() throws Exception {
                model.setBrightnessSeekBarState(CameraModel.BRIGHT_SEEKBAR_STATE.SHOW_WITH_ALPHA);
                controller.getEventController().notifyShowBrightnessSeekBar();
            }
        };

        // Registration lets the onEventMainThread methods receive events; release() undoes it.
        EventBus.getDefault().register(this);
    }

    public void registerModelChangedListener(CameraModelChangedListener listener) {
        cameraModelChangedListeners.add(listener);
    }

    /**
     * Stores the new preview bitmap as the top sticker preview, then tells listeners a thumbnail
     * exists.
     */
    public void onEventMainThread(EventBusType.StickerThumbMadeEvent event) {
        LOG.debug("StickerThumbMadeEvent");
        model.setTopStickerPreviewBitmap(event.previewBitmap);
        notifyThumbStickerCreated();
    }

    public void onEventMainThread(final EventBusType.StickerDownloadedEvent event) {
        LOG.debug(String.format("%s.StickerDownloadedEvent: thumb=%s, result=%s",
                CameraEventController.class.getSimpleName(),
                String.valueOf(event.thumb), String.valueOf(event.result)));
        // Either flag set means part of the download worked. Both false means failure and leads to
        // the retry dialog below. That branch has no sticker id check, so a failure for any
        // sticker shows the dialog.
        if (event.thumb || event.result) {
            // Successes for a sticker other than the one currently in the model are ignored.
            if (event.stickerId.equals(model.stickerModel.stickerId)) {
                if (event.thumb) {
                    notifyThumbStickerDownloaded();
                } else {
                    // A result without thumb means the large zip arrived. The code marks it,
                    // reruns face detection at ORG size for each face index with the sticker's
                    // face-mask flag (for example faces 0 and 1 when the count is 2), then saves
                    // the camera data.
                    model.stickerModel.getCoreData().bigZipDownloaded = true;
                    for (int i = 0; i < model.getStickerFaceCount(); i++) {
                        controller.detectFaceInfo(ImageSizeType.ORG, i, model.stickerModel.getCoreData().hasFaceMask());
                    }
                    controller.saveCameraData();
                }
            }
        } else {
            CustomAlertDialog.show(owner, R.string.alert_no_have_sticker_info,
                    R.string.retry, R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clickStickerDownloadRetry(which);
                        }

                        private void clickStickerDownloadRetry(int which) {
                            // Retry restarts the large zip download; the other button re-enables
                            // touch on the take layer, which onClickShutter disabled.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                StickerCoreData coreData = StickerModelContainer.getInstance().getStickerCoreData(event.stickerId);
                                boolean startDownload = StickerDownloadJob.downloadBigZip(coreData);
                                // A check is scheduled 3000 ms later on the main looper only when
                                // the download job actually started.
                                if (startDownload) {
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.postDelayed(new RunnableSafely() {

                                        @Override
                                        public void runSafely() throws Exception {
                                            // If the status still shows the zip missing, a new
                                            // StickerDownloadedEvent for the same sticker is
                                            // posted. This instance receives it too, so the dialog
                                            // can come back and the retry loop repeats.
                                            model.stickerModel.getCoreData().updateBigZipDownloadStatus();
                                            if (!model.stickerModel.isBigZipDownloaded()) {
                                                EventBus.getDefault().post(new EventBusType.StickerDownloadedEvent(event.stickerId, false, false));
                                            }
                                        }
                                    }, 3000);

                                }
                            } else {
                                controller.takeLayer.setTouchBlockingViewDisable(false);
                            }
                        }
                    },
                    null);

        }
    }

    /**
     * Opens the sticker edit screen once camera data has been saved.
     */
    public void onEventMainThread(EventBusType.CameraDataSavedEvent event) {
        LOG.debug("CameraDataSavedEvent");
        // A cancelled save job or a failed save ends here without leaving the camera screen.
        if (CameraDataSaveJob.getCanceled()) {
            return;
        }
        if (!event.result) {
            LOG.error("sticker big make failed!!");
            // result is failed
            return;
        }
        // The launch parameters the camera activity was started with are passed on to the edit
        // activity.
        LaunchParam launchParam = owner.getIntent().getParcelableExtra("paramLaunchParam");
        StickerEditCameraModel stickerEditCameraModel = new StickerEditCameraModel(model);
        StickerEditActivity.startActivity(launchParam, owner, event.stickerId, model.stickerModel, true,
                stickerEditCameraModel);

        // Filtered bitmaps are cleared after the edit activity is started and before listeners
        // hear of the save.
        FilteredBitmapContainer.getInstance().clear();
        
        for (CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyCameraDataSaved();
        }
    }

    /**
     * Applies the hair shape at the given list position to the shot being handled
     * (model.handlingIndex) and stores its name in preferences. On the confirm screen it also
     * rebuilds the thumbnail sticker so the change shows.
     */
    public void onItemClickHairShape(final int position) {
        HeadShotItem hairItem = model.getHeadShotShapeModel().getHairShapeItem(position);

        NStatHelper.sendEvent(model.isConfirmScreen() ? "tkc" : "tak",
                "hairshapeselect", hairItem.name);

        LOG.info(String.format("%s: onItemClickHairShape(): %s",
                CameraEventController.class.getSimpleName(), hairItem));
        HeadShotPreference.instance().setLastSelectedHairItemName(hairItem.name);
        model.getHeadShotShapeModel().setPrefHairShapeItem(hairItem);
        model.getTakenData(model.handlingIndex).hairItem = hairItem;
        notifyHairShapeSelected();

        if(model.isConfirmScreen()) {
            controller.makeThumbSticker();
        }
    }

    /**
     * Same flow as onItemClickHairShape, for the face shape.
     */
    public void onItemClickFaceShape(final int position) {
        HeadShotItem faceItem = model.getHeadShotShapeModel().getFaceShapeItem(position);

        NStatHelper.sendEvent(model.isConfirmScreen() ? "tkc" : "tak",
                "faceshapeselect", faceItem.name);

        LOG.info(String.format("%s: onItemClickFaceShape(): %s, %d",
                CameraEventController.class.getSimpleName(), faceItem, model.handlingIndex));
        HeadShotPreference.instance().setLastSelectedFaceItemName(faceItem.name);
        model.getHeadShotShapeModel().setPrefFaceShapeItem(faceItem);
        model.getTakenData(model.handlingIndex).faceItem = faceItem;
        notifyFaceShapeSelected();

        if(model.isConfirmScreen()) {
            controller.makeThumbSticker();
        }
    }

    /**
     * Flips whether the head-shot shape panel is open, then tells listeners.
     */
    public void onClickHeadShapeOpenClose() {
        boolean oldOpen = model.isHeadShotShapeOpened();
        model.setHeadShotShapeOpened(!oldOpen);
        notifyHeadShotShapeVisibleChanged();
    }

    /**
     * Captures the current GL frame as the photo for the shot being handled; does nothing unless
     * the static camera status is PREVIEW_READY.
     */
    public void onClickShutter() {
        if (CameraModel.cameraStatus != CameraModel.CameraStatus.PREVIEW_READY) {
            LOG.info(String.format("%s.onClickShutter(): camera preview is not ready",
                    CameraEventController.class.getSimpleName()));
            return;
        }

        // The label is sticker id, filter id, hair name and face name. For non head-shot stickers
        // both names are null and String.format writes them as "null", e.g. "s1,3,null,null".
        NStatHelper.sendEvent("tak", "shutterbutton", String.format("%s,%d,%s,%s",
                model.stickerModel.stickerId, model.getTakenData(model.handlingIndex).filterId,
                (model.stickerModel.getStickerType() == StickerType.HEAD_SHOT) ?
                        model.getHeadShotShapeModel().getSelectedHairShapeItem().name : null,
                (model.stickerModel.getStickerType() == StickerType.HEAD_SHOT) ?
                        model.getHeadShotShapeModel().getSelectedFaceShapeItem().name : null
                ));
        // Touch stays blocked until a later step passes false; in this class only the retry
        // dialog's other button does so.
        controller.takeLayer.setTouchBlockingViewDisable(true);
        Vibrator vibe = (Vibrator) owner.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibe != null) {
            vibe.vibrate(SHUTTER_VIBRATE_DURATION);
        }
        controller.takeLayer.startLoadingAnimation();
        // The camera is released before the frame is read; the picture comes from the GL renderer,
        // not from the camera device.
        controller.releaseCamera();
        model.getTakenData(model.handlingIndex).fromCamera = true;
        // Stays true while the renderer produces the bitmap and is cleared in the callback below.
        model.isGettingBitmpFromRender = true;
        controller.takeLayer.getGlRenderer().takePicture(new GLRenderer.OnTakePicture() {
            @Override
            public void onTakePicture(final Bitmap bitmap) {
                // Posting to the main looper makes the flag reset and onCompleteTakePicture run on
                // the main thread, whatever thread calls onTakePicture.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        model.isGettingBitmpFromRender = false;
                        controller.onCompleteTakePicture(bitmap, 0f);
                    }
                });
            }
        });
    }

    /**
     * Moves to the next shot: increments handlingIndex, leaves the confirm screen and hides the
     * brightness bar, then notifies a take-mode change.
     */
    public void onClickNext() {
        NStatHelper.sendEvent("tkc", "stickerapplybutton",
                String.format("%s,%d,%s,%s", model.stickerModel.stickerId,
                        model.getTakenData(model.handlingIndex).filterId,
                        (model.stickerModel.getStickerType() == StickerType.HEAD_SHOT) ?
                                model.getHeadShotShapeModel().getSelectedHairShapeItem().name : null,
                        (model.stickerModel.getStickerType() == StickerType.HEAD_SHOT) ?
                                model.getHeadShotShapeModel().getSelectedFaceShapeItem().name : null
                ));
        model.handlingIndex++;
        model.setConfirmScreen(false);
        model.setBrightnessSeekBarState(CameraModel.BRIGHT_SEEKBAR_STATE.HIDE);
        notifyTakeModeChanged();
    }

    /**
     * The statistic is sent on every tap, but the finishing work runs once, because the clickable
     * flag is cleared before anything else.
     */
    public void onClickOk() {
        NStatHelper.sendEvent("tkc", "stickerapplybutton",
                String.format("%s,%d,%s,%s", model.stickerModel.stickerId,
                        model.getTakenData(model.handlingIndex).filterId,
                        (model.stickerModel.getStickerType() == StickerType.HEAD_SHOT) ?
                                model.getHeadShotShapeModel().getSelectedHairShapeItem().name : null,
                        (model.stickerModel.getStickerType() == StickerType.HEAD_SHOT) ?
                                model.getHeadShotShapeModel().getSelectedFaceShapeItem().name : null
                ));
        if(model.getOkButtonClickable()) {
            model.setOkButtonClickable(false);
            // The currently selected hair and face items are copied to the shot, overwriting what
            // the item-click handlers stored.
            model.getTakenData(model.handlingIndex).hairItem
                    = model.getHeadShotShapeModel().getSelectedHairShapeItem();
            model.getTakenData(model.handlingIndex).faceItem
                    = model.getHeadShotShapeModel().getSelectedFaceShapeItem();
            controller.takeLayer.startLoadingAnimation();
            controller.finishTakePicture();
        }
    }

    public void onClickGallery() {
        NStatHelper.sendEvent(model.isConfirmScreen() ? "tkc" : "tak", "photoselectbutton");
        controller.showGallery(true);
    }

    /**
     * History items load from historyPath with true as the second argument; camera-roll photos
     * load from path with false.
     */
    public void onClickGalleryHistoryItem(GalleryModel.HistoryItem item) {
        NStatHelper.sendEvent(model.isConfirmScreen() ? "tkc" : "tak", "usedphotoselect");
        controller.loadSelectedGalleryItem(item.historyPath, true);
    }

    public void onClickGalleryItem(GalleryModel.PhotoItem item) {
        NStatHelper.sendEvent(model.isConfirmScreen() ? "tkc" : "tak", "camerarollphotoselect");
        controller.loadSelectedGalleryItem(item.path, false);
    }

    /**
     * Called while the bar moves. It stores and notifies every step, but sends the statistic only
     * on the first change.
     */
    public void onBrightnessChanged(float brightness) {
        if(!brightnessChangedNClick) {
            NStatHelper.sendEvent(model.isConfirmScreen() ? "tkc" : "tak", "adjustbrightnessbar");
            brightnessChangedNClick = true;
        }
        model.brightness = brightness;
        notifyBrightnessChanged();
    }

    /**
     * Final value when the user lets go of the bar; stored and passed to listeners as a separate
     * finished event.
     */
    public void onBrightnessChangeFinished(float changedValue) {
        model.brightness = changedValue;
        notifyBrightnessChangeFinished();
    }

    public void onFilterSelected(int index, boolean defaultFilter) {
        NStatHelper.sendEvent(model.isConfirmScreen() ? "tkc" : "tak",
                "filterselectbutton", String.valueOf(index));
        updateFilter(index, defaultFilter);
    }

    /**
     * Each notify method forwards one event to every registered listener in list order.
     */
    public void notifyHairShapeSelected() {
        for(CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyHairShapeSelected();
        }
    }

    public void notifyFaceShapeSelected() {
        for(CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyFaceShapeSelected();
        }
    }

    private void notifyBrightnessChanged() {
        for(CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyBrightnessChanged();
        }
    }

    private void notifyBrightnessChangeFinished() {
        for(CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyBrightnessChangeFinished();
        }
    }

    public void notifyThumbStickerCreated() {
        for(CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyThumbStickerCreated();
        }
    }

    private void notifyThumbStickerDownloaded() {
        for(CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyThumbStickerDownloaded();
        }
    }

    public void notifyGalleryImageLoaded() {
        LOG.verbose(CameraEventController.class.getSimpleName() + ".notifyGalleryImageLoaded()");
        for(CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyGalleryImageLoaded();
        }
    }

    public void notifyInitialize() {
        for(CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyInitialize();
        }
    }

    public void notifyPictureTaken() {
        for(CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyPictureTaken();
        }
    }

    public void notifyTakeModeChanged() {
        for(CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyTakeModeChanged();
        }
    }


    public void notifyHeadShotShapeVisibleChanged() {
        for(CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyHeadShotShapeVisibleChanged();
        }
    }

    public void notifyTakenFinished() {
        for(CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyTakenFinished();
        }
    }

    public void notifyShowBrightnessSeekBar() {
        for(CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyShowBrightnessSeekBar();
        }
    }

    public void notifySelectedFilterChanged() {
        for(CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifySelectedFilterChanged();
        }
    }

    /**
     * Writes the filter for the current shot. While on the first shot (index 0) it also presets
     * shot 1. Example with default 2 and index 5: non-default gives shot0 5, shot1 2, default 2;
     * default gives shot0 5, shot1 5, default 5.
     */
    private void updateFilter(int index, boolean defaultFilter) {
        model.getTakenData(model.handlingIndex).filterId = index;
        if(model.handlingIndex == 0) {
            if(defaultFilter) {
                model.getTakenData(1).filterId = index;
            } else {
                // The old default is read here, before setDefaultFilterId below can change it.
                model.getTakenData(1).filterId = model.getDefaultFilterId();
            }
        }
        if(defaultFilter) {
            model.setDefaultFilterId(index);
        }
        notifySelectedFilterChanged();
    }

    /**
     * Must be called when the controller is done, so the EventBus stops holding this instance and
     * delivering events to it.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles a tap on the take layer. On the confirm screen it returns false and changes nothing.
     * Otherwise it shows the brightness bar fully, schedules brightnessRunnable 3000 ms later on
     * the current thread's looper, and returns true.
     */
    public boolean onTabTakeLayer() {
        if (model.isConfirmScreen()) {
            return false;
        }
        model.setBrightnessSeekBarState(CameraModel.BRIGHT_SEEKBAR_STATE.SHOW);
        controller.getEventController().notifyShowBrightnessSeekBar();
        Handler h = new Handler(Looper.myLooper());
        h.removeCallbacks(brightnessRunnable);
        h.postDelayed(brightnessRunnable, 3000);

        return true;
    }

    public void notifyFilterChanged() {
        for(CameraModelChangedListener listener : cameraModelChangedListeners) {
            listener.notifyFilterChanged();
        }
    }
}
