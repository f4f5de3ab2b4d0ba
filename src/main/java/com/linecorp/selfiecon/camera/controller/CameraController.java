/*
 * Runs the camera screen. It opens and releases the hardware camera on background tasks, handles
 * auto focus and capture, loads gallery images, detects faces and schedules thumbnail sticker
 * generation. A picture from either the camera or the gallery ends in onCompleteTakePicture. That
 * method stores the bitmap in the model, runs face detection, and then either reopens the camera
 * for the next face or calls finishTakePicture, which saves the data. loadingCount and openingTask
 * are shared across threads: each open adds to the count, and each success or fatal error takes
 * one away. setTakeLayer must come before init, and init must come before any method that uses the
 * hardware or focus controllers.
 */
package com.linecorp.selfiecon.camera.controller;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.SurfaceHolder;

import com.linecorp.selfiecon.SelfieconConst;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.controller.camerasub.CameraFocusController;
import com.linecorp.selfiecon.camera.controller.camerasub.CameraIdGetter;
import com.linecorp.selfiecon.camera.controller.camerasub.CameraTakePictureCallback;
import com.linecorp.selfiecon.camera.controller.camerasub.CameraTakePreviewCallback;
import com.linecorp.selfiecon.camera.controller.camerasub.HardwareCameraController;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.model.FaceInfo;
import com.linecorp.selfiecon.camera.model.HardwareCameraParameters;
import com.linecorp.selfiecon.camera.strategy.DeviceDependentStrategy;
import com.linecorp.selfiecon.camera.strategy.DeviceDependentStrategyFactory;
import com.linecorp.selfiecon.camera.view.CameraGalleryFragment;
import com.linecorp.selfiecon.camera.view.CameraTakeUILayer;
import com.linecorp.selfiecon.camera.view.GLRenderer;
import com.linecorp.selfiecon.common.exception.OutOfMemoryException;
import com.linecorp.selfiecon.core.ImageSizeType;
import com.linecorp.selfiecon.core.MemoryStrategy;
import com.linecorp.selfiecon.core.controller.FilterAdapter;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.eventbus.EventBusType;
import com.linecorp.selfiecon.infra.jobs.CameraDataSaveJob;
import com.linecorp.selfiecon.infra.jobs.StickerDownloadJob;
import com.linecorp.selfiecon.infra.jobs.StickerThumbMakeJob;
import com.linecorp.selfiecon.infra.line.NStatHelper;
import com.linecorp.selfiecon.storage.preference.CameraPreference;
import com.linecorp.selfiecon.storage.preference.DebugModePreference;
import com.linecorp.selfiecon.utils.CustomSnackBarHelper;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.concurrent.HandySerialAsyncTaskEx;
import com.linecorp.selfiecon.utils.graphic.BitmapUtils;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

import junit.framework.Assert;

/**
 * Keeps the activity and model for its whole life; the hardware, focus and gallery controllers
 * exist only once init() has run.
 */
public class CameraController {
    /**
     * onCameraOpenSucceed fires after a successful open, or at once on registration if the camera
     * is already open; onCameraClosing fires from releaseCamera before the hardware is released.
     */
    public interface OnCameraOpenCallback {
        public void onCameraOpenSucceed(HardwareCameraParameters param);
        public void onCameraClosing();
    }

    private final CameraModel model;
    private final Activity owner;
    private CameraEventController eventController;
    private HardwareCameraController hardwareController;
    private final DeviceDependentStrategy deviceDependentStrategy = DeviceDependentStrategyFactory.getStrategy();

    protected static final LogObject LOG = LogTag.LOG_CAMERA;

    private CameraFocusController focusController;
    /**
     * When true, a finished auto focus hands capture to the device strategy;
     * takePictureWithException sets it back to false.
     */
    private boolean reserveTakePicture;
    /**
     * Holds the result of the last detectFace call, which the getDetectedFaceInfo and
     * getScaledDetectedFaceBitmap getters read afterwards.
     */
    FaceDetectManager faceDetectManager = new FaceDetectManager();
    OnCameraOpenCallback cameraOpenCallback = null;
    /**
     * Set true in onCameraOpenSuccessed and false in releaseCamera, so that a callback registered
     * late still gets the open event.
     */
    boolean isCameraOpened = false;

    /**
     * Non-null while an open is in flight, which blocks openCamera from starting a second one;
     * cleared by OpenCommand.onResult or cancelOpening.
     */
    private volatile HandySerialAsyncTaskEx openingTask = null;
    /**
     * Counts opens still pending, so the loading animation stops only when the last one ends: two
     * overlapping opens give 2, the first success gives 1 and the animation keeps running, the
     * second gives 0 and it stops.
     */
    private AtomicInteger loadingCount = new AtomicInteger(0);

    /**
     * The retry check is "greater than", so failures 1 to 20 each post a retry 100ms later and the
     * 21st is fatal, about 2 seconds in all.
     */
    private static final int MAX_PREVIEW_RETRY = 20; // 2000ms
    private static final int PREVIEW_RETRY_INTERVAL = 100; // 100ms
    /**
     * Failure count kept across the chained startPreviewRunnable retries.
     */
    private int startPreviewTryCnt = 0;
    private volatile HandySerialAsyncTaskEx startPreviewTask = null;

    /**
     * Bundle keys that carry the makeThumbSticker arguments through the delayed handler message.
     */
    private static final String KEY_COLOR_FILTER_CHANGED = "keyColorFilterChanged";
    private static final String KEY_SKIP_FILTER = "skipFilter";
    private static final String KEY_INDEX = "index";
    /**
     * The no-argument Handler binds to the looper of the thread that builds this controller, so
     * the thumbnail job runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SelfieconConst.MSG_CAMERA_CONTROLLER_MAKE_THUMB_STICKER:
                    // Created lazily here and in saveCameraData, so the two paths share one
                    // adapter.
                    if(filterAdapter == null) {
                        filterAdapter = new FilterAdapter(owner);
                    }

                    Bundle bundle = msg.getData();
                    boolean colorFilterChanged = bundle.getBoolean(KEY_COLOR_FILTER_CHANGED);
                    boolean skipFilter = bundle.getBoolean(KEY_SKIP_FILTER);
                    int index = bundle.getInt(KEY_INDEX);
                    StickerThumbMakeJob.makeThumbSticker(model, filterAdapter, colorFilterChanged, skipFilter, index);
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    CameraTakeUILayer takeLayer;

    protected FilterAdapter filterAdapter;

    /**
     * Only the event controller is built here; everything that needs the take layer waits for
     * init().
     */
    public CameraController(final Activity owner, final CameraModel model) {
        this.owner = owner;
        this.model = model;

        eventController = new CameraEventController(owner, this, model);

    }

    /**
     * Needs init() first, because hardwareController is null before it.
     */
    public void setSurfaceReady(boolean surfaceReadyFlag) {
        hardwareController.setSurfaceReady(surfaceReadyFlag);
    }

    public void setTakeLayer(CameraTakeUILayer layer) {
        this.takeLayer = layer;
    }

    /**
     * An invalid id falls back to the last id saved in preferences, or the front camera if none
     * was saved. The open runs in OpenCommand, and its result arrives in OpenCommand.onResult.
     */
    public void openCamera(int cameraId, boolean bySwitchCamera) {
        // While an open is pending, this request only logs and is dropped, and loadingCount is
        // left unchanged.
        if (this.openingTask != null) {
            LOG.error("CameraController.openCamera : openingTask is not null ");
        } else {
            if (cameraId == CameraIdGetter.INVALID_CAMERA_ID) {
                cameraId = CameraPreference.instance().getLastCameraId(CameraIdGetter.getFrontCameraId());
            }
            // Counted before the task starts so that the decrement in onCameraOpenSuccessed or
            // onCameraFatalError always has a matching increment.
            this.loadingCount.incrementAndGet();
            takeLayer.startLoadingAnimation();
            this.openingTask = new HandySerialAsyncTaskEx(new OpenCommand(takeLayer.getSurfaceHolder(), cameraId));
            this.openingTask.executeSingleThreaded();
            CameraPreference.instance().setLastCameraId(cameraId);
        }
    }

    public void startPreview() {
        // Read on the calling thread, so the brightness applied is the value at call time, not at
        // the time the task runs.
        final float brightness = model.brightness;
        new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                hardwareController.startPreview();
                setBrightness(brightness);
                return false;
            }

            @Override
            public void onResult(boolean success, Exception exception) {

            }
        }).executeSingleThreaded();
    }

    public Camera.Parameters getParameters() {
        return this.hardwareController.getParameters();
    }

    /**
     * Pending open and preview-retry tasks are cancelled first so they can't restart the camera
     * after release. The callback is told before the hardware goes, and model.isFocused is cleared
     * only after the release in both branches.
     */
    public void releaseCamera() {
        LOG.info("=== releaseCamera reserved");

        cancelIfTaskRunning();
        this.focusController.clear();
        this.isCameraOpened = false;

        // The device strategy decides whether release must happen synchronously on this thread or
        // in a background task.
        if (deviceDependentStrategy.needToReleaseCameraInUIThread()) {
            if (cameraOpenCallback != null) {
                cameraOpenCallback.onCameraClosing();
            }
            this.hardwareController.release();
            this.model.isFocused = false;
        } else {
            if (cameraOpenCallback != null) {
                cameraOpenCallback.onCameraClosing();
            }
            HandySerialAsyncTaskEx task = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {
                @Override
                public boolean executeExceptionSafely() throws Exception {
                    hardwareController.release();
                    return true;
                }

                @Override
                public void onResult(boolean success, Exception exception) {
                    model.isFocused = false;
                }
            });
            task.executeSingleThreaded();
        }
    }

    /**
     * On any failure it shows the camera error and calls resetViewAndModel, so the preview
     * callback is cleared, focus is allowed again and the spinner stops.
     */
    public void takePictureOnly() {
        try {
            LOG.info("=== takePicture ===");
            takePictureWithException();
        } catch (Exception e) {
            LOG.error(e);
            CustomSnackBarHelper.showError(owner, R.string.cannot_connect_camera);
            LOG.error("cannot_connect_camera : takePictureOnly");
            resetViewAndModel();
        }
    }

    /**
     * 촬영 준비 상태로 Model, View 상태 변경
     */
    public void resetToTakeScreen() {
        model.setConfirmScreen(false);
        // Reopens the camera the model last used, which starts the loading animation again.
        openCamera(model.getCurrentCameraId(), false);

        getEventController().notifyTakeModeChanged();
    }

    public void setCameraOpenCallback(OnCameraOpenCallback cameraOpenCallback) {
        this.cameraOpenCallback = cameraOpenCallback;
        // Fires at once when the camera is already open, so the caller gets the parameters whether
        // it registers before or after the open completes.
        if (this.isCameraOpened) {
            cameraOpenCallback.onCameraOpenSucceed(this.hardwareController.getCameraParameters());
        }
    }

    public void setPreviewTexture(final SurfaceTexture cameraTexture) {
        // Runs through executeSingleThreaded like the open and preview tasks; the result is
        // ignored.
        new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                hardwareController.setPreviewTexture(cameraTexture);
                return false;
            }

            @Override
            public void onResult(boolean success, Exception exception) {

            }
        }).executeSingleThreaded();
    }

    public CameraEventController getEventController() {
        return this.eventController;
    }

    private GalleryController galleryController;

    public GalleryController getGalleryController() {
        return galleryController;
    }

    /**
     * 1. 카메라 프리뷰 콜백을 클리어 <br/>
     * 2. 포커스 가능 상태로 설정, 3. 로딩 애니메이션 중지
     */
    public void resetViewAndModel() {
        // Order of the reset: drop any pending preview capture, allow a new focus, then hide the
        // spinner.
        this.hardwareController.clearPreviewCallback();
        this.hardwareController.setReadyToFocus(true);
        this.takeLayer.stopLoadingAnimation();
    }

    public void onPause() {

    }

    /**
     * A new listener is made for each runAutoFocus; consumed makes it act only on the first
     * callback it receives.
     */
    private final class OnAutoFocusListener implements Camera.AutoFocusCallback {

        private boolean consumed = false;

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (consumed) {
                LOG.warn("== onAutoFocus is already consumed");
                return;
            }

            consumed = true;
            if (AppConfig.isDebug()) {
                LOG.debug(String.format("=== runAutoFocus.onAutoFocus at thread(= %s), success (%s), isFocused (= %s)", Thread
                        .currentThread().getName(), success, model.isFocused));
            }

            // The focus UI is told the outcome only when the model still allows auto focus, but
            // readiness and isFocused are restored either way.
            if (model.canAutoFocus()) {
                focusController.onAutoFocus(success);
            }

            hardwareController.setReadyToFocus(true);
            model.isFocused = true;

            if (reserveTakePicture) {
                deviceDependentStrategy.takePicture(CameraController.this);
            }
        }
    }

    /**
     * Does nothing while the hardware reports it is not ready to focus; the listener and the error
     * path both set it ready again.
     */
    public void runAutoFocus(final boolean manualFocus, Point focusPointInPreViewSize) {
        LOG.info("=== runAutoFocus BEGIN ===");
        if (!this.hardwareController.isReadyToFocus()) {
            LOG.debug("runAutoFocus not ready");
            return;
        }

        if (this.model.canAutoFocus()) {
            NStatHelper.sendEvent("tak", "focus");
            this.focusController.autoFocus(manualFocus, focusPointInPreViewSize);
            try {
                this.hardwareController.autoFocus(new OnAutoFocusListener(), this.focusController.getFocusRect());
                LOG.info("=== runAutoFocus END ===");
            } catch (Exception e) {
                // If focus can't start, readiness is restored and the focus indicator cleared so
                // the user can tap again.
                this.hardwareController.setReadyToFocus(true);
                this.focusController.clear();
                LOG.error(e);
                CustomSnackBarHelper.showError(owner, R.string.cannot_connect_camera);
                LOG.error("cannot_connect_camera : runAutoFocus");
            }
        }
    }

    public void switchCamera() {
        NStatHelper.sendEvent("tak", "frontreartogglebutton");
        // Returns early when the hardware controller won't switch; focus state is left as it is.
        if (!this.hardwareController.canSwitchCamera()) {
            LOG.error("CameraController.switchCamera : canSwitchCamera is false ");
            return;
        }

        this.focusController.clear();
        // Uses the facing constants as camera ids: from CAMERA_FACING_BACK (0) it opens
        // CAMERA_FACING_FRONT (1), and any other current id opens the back camera.
        int cameraId = model.getCurrentCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        openCamera(cameraId, true);
    }

    /**
     * 카메라 프리뷰 콜백 클리어.
     */
    public void clearCameraPreviewCallback() {
        this.hardwareController.clearPreviewCallback();
    }

    /**
     * Model values are captured on the calling thread. The background task then rebuilds the face
     * info and the face thumbnail for handlingIndex from the detector's last result. onResult
     * queues a thumbnail sticker with colorFilterChanged set, whether the task succeeded or not.
     */
    public void onConfirmImageChanged(final boolean byMatrix) throws Exception, Error {
        final int index = model.handlingIndex;

        final RectF defaultFaceRect = model.getDefaultFaceRect();
        final int faceSize = MemoryStrategy.getFaceThumbSize();
        final Rect faceMargin = MemoryStrategy.getFaceThumbMargin();
        final CameraModel.TakenData takenData = model.getTakenData(index);
        final boolean hasFaceMask = model.stickerModel.getCoreData().hasFaceMask();

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception, Error {
                // Clears the first cached scaled face before the getters run.
                faceDetectManager.scaledFaces[0] = null;

                takenData.faceInfoInConfirmBitmap = faceDetectManager.getDetectedFaceInfo(defaultFaceRect);
                takenData.faceThumbBitmap = faceDetectManager.getScaledDetectedFaceBitmap(faceSize, defaultFaceRect, model
                                .getConfirmBitmap(index), hasFaceMask,
                        faceMargin);

                return true;
            }

            @Override
            public void onResult(boolean success, Exception exception) {
                makeThumbSticker(true, false, index, 0);
            }
        }).execute();
    }

    /**
     * 스티커를 만드는데 필요한 얼굴인식을 수행하고, 얼굴인식에 성공했는지 여부를 리턴한다.
     * 실패하면 썸네일 크기로, 더 큰 이미지를 사용해 얼굴인식을 다시 실행한다.
     */
    public boolean detectFaceInfo(ImageSizeType sizeType, final int index, final boolean hasFaceMask) {
        // A second pass at THUMB size with the larger image runs only if the first returns false.
        // Because the result also needs hasFaceMask, a sticker without a face mask always runs
        // both passes.
        return detectFaceInfo(sizeType, index, hasFaceMask, false) || detectFaceInfo(ImageSizeType.THUMB, index, hasFaceMask, true);
    }

    /**
     * 확인 화면 비트맵으로 얼굴인식을 수행한다. 예외가 발생하면 false 를 리턴한다.
     */
    public boolean detectFaceInfo(ImageSizeType imageSizeType, final int index, final boolean hasFaceMask, final boolean useMoreLargeSizeImage) {
        try {
            // Failures, including OutOfMemoryError, end as false; out-of-memory cases also show a
            // toast.
            return detectFaceInfo(imageSizeType, model.getConfirmBitmap(index), index, hasFaceMask, useMoreLargeSizeImage);
        } catch (Exception e) {
            if (e instanceof OutOfMemoryException) {
                CustomToastHelper.showErrorMessage(R.string.exception_out_of_memory, e);
            }
            LOG.error(e);
        } catch (Error err) {
            if (err instanceof OutOfMemoryError) {
                CustomToastHelper.showErrorMessage(R.string.exception_out_of_memory, err);
            }
            LOG.error(err);
        }
        return false;
    }

    /**
     * Returns false for a null picture. Otherwise the default face rect is computed from the
     * picture's full bounds. Without a face mask the stored face info is that default rect,
     * whatever the detector found. The result is true only when there is a face mask and detection
     * succeeded.
     */
    public boolean detectFaceInfo(final ImageSizeType imageSizeType, final Bitmap picture, final int index, final boolean hasFaceMask, final boolean useMoreLargeSizeImage)
            throws Exception, Error {
        boolean ret = false;
        if (picture == null) {
            LOG.warn("CameraController: detectFaceInfo() : picture bitmap is null");
        } else {
            RectF defaultFaceRect = HeadShotHelper.calcDefaultFaceRectInMaskView(new RectF(0, 0, picture.getWidth
                    (), picture.getHeight()));
            CameraModel.TakenData takenData = model.getTakenData(index);
            boolean result = faceDetectManager.detectFace(picture, useMoreLargeSizeImage);
            takenData.faceInfoInConfirmBitmap = hasFaceMask ? faceDetectManager.getDetectedFaceInfo(defaultFaceRect) : new
                    FaceInfo(defaultFaceRect);

            // THUMB writes faceThumbBitmap with the thumbnail size and margin; every other size
            // type writes faceBitmap with the full face size and margin.
            if (imageSizeType.isThumb()) {
                takenData.faceThumbBitmap = faceDetectManager.getScaledDetectedFaceBitmap(MemoryStrategy.getFaceThumbSize(),
                        defaultFaceRect, hasFaceMask,
                        MemoryStrategy.getFaceThumbMargin());
            } else {
                takenData.faceBitmap = faceDetectManager.getScaledDetectedFaceBitmap(MemoryStrategy.getFaceSize(),
                        defaultFaceRect, hasFaceMask,
                        MemoryStrategy.getFaceMargin());
            }

            if (!result && DebugModePreference.instance().isShowFaceSkinRect()) {
                CustomToastHelper.showNotifyToast(R.string.face_detection_failed_debug);
            }
            ret = hasFaceMask && result;
        }
        return ret;
    }

    public void makeThumbSticker() {
        makeThumbSticker(false, false, model.handlingIndex, 0);
    }

    public void makeThumbSticker(boolean colorFilterChanged, boolean skipFilter, int index, int waitInMilliSecond) {
        // Nothing is made before the first picture is taken.
        if (model.takenCount == 0) {
            return;
        }

        // Drops any queued request, so rapid calls collapse into the latest: a call with a 300ms
        // delay followed by one with 0 runs only the second, using its arguments.
        this.handler.removeMessages(SelfieconConst.MSG_CAMERA_CONTROLLER_MAKE_THUMB_STICKER);

        Bundle data = new Bundle();
        data.putBoolean(KEY_COLOR_FILTER_CHANGED, colorFilterChanged);
        data.putBoolean(KEY_SKIP_FILTER, skipFilter);
        data.putInt(KEY_INDEX, index);

        Message msg = this.handler.obtainMessage(SelfieconConst.MSG_CAMERA_CONTROLLER_MAKE_THUMB_STICKER);
        msg.setData(data);
        this.handler.sendMessageDelayed(msg, waitInMilliSecond);

    }

    public void saveCameraData() {
        if(this.filterAdapter == null) {
            this.filterAdapter = new FilterAdapter(owner);
        }
        // Listeners are told capture is finished before the save job starts.
        this.eventController.notifyTakenFinished();
        CameraDataSaveJob.run(owner, model, this.filterAdapter, this.takeLayer.getGlRenderer());
    }

    public void finishTakePicture() {
        // When the large zip isn't downloaded yet, this only starts the download and returns;
        // nothing is detected or saved.
        this.model.stickerModel.getCoreData().updateBigZipDownloadStatus();
        if(!this.model.stickerModel.isBigZipDownloaded()) {
            StickerDownloadJob.downloadBigZip(this.model.stickerModel.getCoreData());
            return;
        }

        // Runs detection at ORG size for every face slot, which fills faceBitmap for each index
        // before the save.
        for(int i = 0; i < model.getStickerFaceCount(); i++) {
            detectFaceInfo(ImageSizeType.ORG, i, model.stickerModel.getCoreData().hasFaceMask());
        }
        saveCameraData();

        return;
    }

    private CameraGalleryFragment galleryFragment;
    /**
     * Showing always puts a new fragment in the container; hiding removes the fragment created by
     * the last show.
     */
    public void showGallery(boolean visible) {
        if(visible) {
            galleryFragment = new CameraGalleryFragment();
            FragmentManager fragmentManager = owner.getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.gallery_fragment_container, galleryFragment, "galleryFragment");
            // commitAllowingStateLoss lets the transaction go through even after the activity has
            // saved its state.
            ft.commitAllowingStateLoss();
        } else {
            FragmentManager fragmentManager = owner.getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(galleryFragment).commitAllowingStateLoss();
        }
    }

    public void onActivityGallery(Intent intent) {
        // Reads the file path from the DATA column of the returned content URI.
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        String path = null;
        Uri imgUri = intent.getData();

        try {
            cursor = owner.getContentResolver().query(imgUri, proj, null, null, null);

            // With no row, it shows an error and reopens the last-used camera; the return still
            // runs the finally block, which closes the cursor.
            if (cursor == null || cursor.getCount() == 0) {
                CustomSnackBarHelper.showError(owner, R.string.alert_photo_load_error);
                // there might be error at retrieving selected file. reload default camera
                openCamera(CameraIdGetter.INVALID_CAMERA_ID, false);
                return;
            }

            int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToNext();
            path = cursor.getString(index);
        } catch (Exception e) {
            LOG.error(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // An exception in the query leaves path null, so it also ends here and the camera reopens.
        if (path == null || path.isEmpty()) {
            CustomSnackBarHelper.showError(owner, R.string.alert_photo_load_error);
            // there might be error at retrieving selected file. reload default camera
            openCamera(CameraIdGetter.INVALID_CAMERA_ID, false);
        } else {
            // Index takenCount is the slot the next picture will fill.
            this.model.getTakenData(this.model.takenCount).fromGalleryHistory = false;
            this.loadSelectedGalleryItem(path, false);
        }
    }

    public void onException(final int resourceId, final Exception e) {
        // Posted to the UI thread so it can be called from background tasks; the exception is
        // logged only in debug builds.
        this.owner.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (AppConfig.isDebug()) {
                    LOG.error(e);
                }
                CustomSnackBarHelper.showError(owner, resourceId);
            }
        });
    }

    /**
     * The loading count is decremented on the calling thread; the release and the error message
     * are posted to the UI thread. It is called when an open fails and after startPreview retries
     * run out.
     */
    public void onCameraFatalError(final Exception e) {
        if (this.loadingCount.decrementAndGet() == 0) {
            this.takeLayer.stopLoadingAnimation();
        }

        this.owner.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (AppConfig.isDebug()) {
                    LOG.error(e);
                }
                releaseCamera();
                CustomSnackBarHelper.showError(owner, R.string.cannot_connect_camera);
                LOG.error("cannot_connect_camera : onCameraFatalError");
            }
        });
    }

    /**
     * When the small zip isn't downloaded, the shot is handed off in an EventBus event and the
     * model is left unchanged. Otherwise the bitmap becomes both the taken and the confirm image
     * for handlingIndex. For a two-face sticker, the first camera shot makes takenCount 1, moves
     * to index 1 and reopens the camera. The second makes it 2 and finishes.
     */
    public void onCompleteTakePicture(Bitmap picture, float iso) {
        LOG.verbose(String.format("%s.onCompleteTakePicture(): picture=%s, iso=%f, index=%d",
                CameraController.class.getSimpleName(), picture, iso, model.handlingIndex));

        this.model.stickerModel.getCoreData().updateSmallZipDownloadStatus();
        if(!this.model.stickerModel.isSmallZipDownloaded()) {
            // 촬영하면서 다운로드가 끝나지 않은 경우.
            EventBus.getDefault().post(new EventBusType.NoSmallZipTakeShotEvent(model.stickerModel.getCoreData().stickerId, picture, iso, model.handlingIndex));
        }
        else {
            this.model.getTakenData(this.model.handlingIndex).hairItem = this.model.getHeadShotShapeModel()
                    .getSelectedHairShapeItem();
            this.model.getTakenData(this.model.handlingIndex).faceItem = this.model.getHeadShotShapeModel()
                    .getSelectedFaceShapeItem();

            this.model.setTakenBitmap(picture, model.handlingIndex);
            this.model.setIsoValue(iso, model.handlingIndex);
            this.model.setConfirmBitmap(picture, model.handlingIndex);

            CameraModel.TakenData takenData = model.getTakenData(model.handlingIndex);
            if (takenData.fromCamera) {
                this.model.incTakeCount();

                if (this.model.getStickerFaceCount() == 1) {
                    finishTakePicture();
                } else if (this.model.takenCount == 1) {
                    detectFaceInfo(ImageSizeType.THUMB, this.model.handlingIndex, model.stickerModel
                            .getCoreData().hasFaceMask());
                    this.model.handlingIndex++;
                    this.model.setConfirmScreen(false);
                    openCamera(this.model.getCurrentCameraId(), false);
                    makeThumbSticker(true, false, 0, 0);
                    eventController.notifyPictureTaken();
                } else {
                    finishTakePicture();
                }
            } else {
                if (!this.model.isConfirmScreen()) {
                    this.model.incTakeCount(); // 확인 화면에서 다시 불러온 경우에는 카운트를 증가시키지 않는다.
                }

                // Gallery images are always detected as if the sticker had a face mask.
                boolean isDetected = detectFaceInfo(ImageSizeType.THUMB, model.handlingIndex, true);
                if (isDetected) {
                    // If a face was found, the confirm image is zoomed and moved onto it;
                    // otherwise onConfirmImageChanged rebuilds the face thumbnail and the sticker.
                    fitToFace(model.handlingIndex, takenData, picture, true);
                } else {
                    try {
                        this.onConfirmImageChanged(false);
                    } catch (Exception e1) {
                        if (AppConfig.isDebug()) {
                            CustomToastHelper.showNotifyToast(R.string.catched_exception_debug);
                            e1.printStackTrace();
                        }
                    }
                }

                this.model.setConfirmScreen(true);
                this.model.setBrightnessSeekBarState(CameraModel.BRIGHT_SEEKBAR_STATE.SHOW);

                this.eventController.notifyGalleryImageLoaded();
                this.showGallery(false);
            }
        }
    }

    /**
     * isCameraOpened is set before the callback runs, so setCameraOpenCallback and this method
     * agree on the state.
     */
    private void onCameraOpenSuccessed() {
        this.isCameraOpened = true;
        if (this.cameraOpenCallback != null) {
            this.cameraOpenCallback.onCameraOpenSucceed(this.hardwareController.getCameraParameters());
        }

        // The decrement runs in onResult of an empty task started through executeSingleThreaded,
        // so stopping the animation waits for that task to complete.
        new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                return false;
            }

            @Override
            public void onResult(boolean success, Exception exception) {
                if (loadingCount.decrementAndGet() == 0) {
                    takeLayer.stopLoadingAnimation();
                }
            }
        }).executeSingleThreaded();
    }

    /**
     * Reads takeLayer.getRootView, so setTakeLayer must run first. The model listener is
     * registered here, not in the constructor.
     */
    public void init() {
        this.hardwareController = new HardwareCameraController(this.owner, this.model);
        this.focusController = new CameraFocusController(this.owner, this.model, this.takeLayer.getRootView());

        this.eventController.registerModelChangedListener(this.listener);
        this.galleryController = new GalleryController(this.owner);
    }

    public void release() {
        this.eventController.release();
    }

    /**
     * From API 16 it passes a focus-move callback: isFocused is false while continuous focus moves
     * and true once it stops.
     */
    private final class OpenCommand implements HandyAsyncCommandEx {
        private final SurfaceHolder holder;
        private final int cameraId;

        private OpenCommand(SurfaceHolder holder, int cameraId) {
            this.holder = holder;
            this.cameraId = cameraId;
        }

        @Override
        public boolean executeExceptionSafely() throws Exception {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                hardwareController.open(this.holder, this.cameraId, new Camera.AutoFocusMoveCallback() {
                    @Override
                    public void onAutoFocusMoving(boolean start, Camera camera) {
                        model.isFocused = !start;
                        LOG.info("onAutoFocusMoving:" + model.isFocused);
                    }
                });

            } else {
                hardwareController.open(this.holder, cameraId, null);
            }
            return true;
        }

        @Override
        public void onResult(boolean success, Exception exception) {
            // Counts as success only when the command returned true and no exception was raised.
            if (success && exception == null) {
                onCameraOpenSuccessed();
            } else {
                onCameraFatalError(exception);
            }
            // Cleared last, after the success or error handling, so a new openCamera can start.
            openingTask = null;
        }
    }

    private void cancelIfTaskRunning() {
        cancelOpening();
        cancelStartPreview();
    }

    private void cancelOpening() {
        if (openingTask != null) {
            openingTask.cancel(true);
            openingTask = null;
        }
    }

    private void cancelStartPreview() {
        if (this.startPreviewTask != null) {
            this.startPreviewTask.cancel(true);
            this.startPreviewTask = null;
        }
        // Also drops a queued retry, so the preview won't restart after release.
        this.handler.removeCallbacks(this.startPreviewRunnable);
    }

    /**
     * Each failed start adds to the counter and reposts itself after PREVIEW_RETRY_INTERVAL. A
     * success schedules nothing more.
     */
    private Runnable startPreviewRunnable = new Runnable() {

        @Override
        public void run() {
            startPreviewTask = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {

                @Override
                public boolean executeExceptionSafely() throws Exception {
                    hardwareController.startPreview();
                    return true;
                }

                @Override
                public void onResult(boolean success, Exception exception) {
                    if (!success) {
                        startPreviewTryCnt++;
                        LOG.info("== retry startPreviewTask " + startPreviewTryCnt);
                        if (startPreviewTryCnt > MAX_PREVIEW_RETRY) {
                            onCameraFatalError(exception);
                        } else {
                            handler.postDelayed(startPreviewRunnable, PREVIEW_RETRY_INTERVAL);
                        }
                    }
                }
            });
            startPreviewTask.executeSingleThreaded();
        }
    };

    private boolean takePictureWithException() {
        // Returns false without capturing while the preview isn't ready.
        if (!this.model.isReadyToPreview()) {
            LOG.info("===takePictureWithException : isReadyToPreview is false. === ");
            return false;
        }

        this.reserveTakePicture = false;
        model.isFocused = false;

        int orientation = 0;
        LOG.info("=== takePictureWithException : " + orientation);
        // Silent capture is the default; only a debug build can turn it off through its
        // preference.
        boolean silentMode = true;
        if (AppConfig.isDebug()) {
            silentMode = DebugModePreference.instance().isSilentMode();
        }

        // Silent mode grabs a frame through a preview callback; otherwise the hardware shutter is
        // used, and its callback clears focus and starts the spinner.
        if (silentMode) {
            this.focusController.clear();
            CameraTakePreviewCallback previewCB = new CameraTakePreviewCallback(owner, model, takeLayer, this, orientation);
            this.hardwareController.takePictureSilently(previewCB);

        } else {
            CameraTakePictureCallback pictureCB = new CameraTakePictureCallback(owner, model, takeLayer, this, orientation);
            Camera.ShutterCallback shutterCB = new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    runOnShutter();
                }
            };

            this.hardwareController.takePicture(shutterCB, null, null, pictureCB);
        }

        return true;
    }

    private void runOnShutter() {
        this.focusController.clear();
        this.takeLayer.startLoadingAnimation();
    }

    /**
     * 인식된 얼굴이 기본 얼굴 영역에 맞도록 확인 화면 이미지를 확대하고 이동한다.
     */
    private void fitToFace(final int index, final CameraModel.TakenData takenData, final Bitmap rotatedBitmap, boolean withAnimation) {

        Bitmap confirmBitmap = model.getConfirmBitmap(index);
        Rect bitmapRect = new Rect(0, 0, confirmBitmap.getWidth(), confirmBitmap.getHeight());
        Rect faceRect = new Rect();
        takenData.faceInfoInConfirmBitmap.faceRect.round(faceRect);

        RectF defaultFaceRect = model.getDefaultFaceRect();
        float zoomRatio = defaultFaceRect.width() //
                * 1.1f //
                / (rotatedBitmap.getWidth() * (float) faceRect.width() / bitmapRect.width());

        float origimageFaceRight = faceRect.right / (float) bitmapRect.width();
        float origimageFaceLeft = faceRect.left / (float) bitmapRect.width();
        float origimageFaceWidth = origimageFaceRight - origimageFaceLeft;
        float xPosition = defaultFaceRect.centerX() - rotatedBitmap.getWidth() * zoomRatio
                * (origimageFaceLeft + origimageFaceWidth / 2.0f);

        // The vertical offset is worked out the same way from the face's top and height as
        // fractions of the confirm bitmap height.
        float oriImageFaceBottom = faceRect.bottom / (float) bitmapRect.height();
        float oriImageFaceTop = faceRect.top / (float) bitmapRect.height();
        float oriImageFaceHeight = oriImageFaceBottom - oriImageFaceTop;

        float yPosition = defaultFaceRect.centerY() - rotatedBitmap.getHeight() * zoomRatio
                * (oriImageFaceTop + oriImageFaceHeight / 2.0f);
        this.takeLayer.fittingFace(zoomRatio, (int) xPosition, (int) yPosition, withAnimation);
    }

    private final CameraModelChangedListener listener = new CameraModelChangedListener() {
        @Override
        public void notifyBrightnessChanged() {
            // Pushes the model's brightness to the hardware whenever it changes.
            setBrightness(model.brightness);
        }

        @Override
        public void notifyFilterChanged() {
            final int index = model.handlingIndex;

            // Only a taken gallery image at a valid index is refiltered; camera shots are skipped.
            if (index < 0) {
                return;
            }

            final CameraModel.TakenData takenData = model.getTakenData(index);

            if (takenData == null) {
                return;
            }

            if (!model.isTaken(index)) {
                return;
            }

            if (takenData.fromCamera) {
                return;
            }

            takeLayer.getFilteredBitmap(new GLRenderer.OnAppliedFilter() {
                @Override
                public void onAppliedFilter(Bitmap filterBitmap) {
                    // The filtered result replaces both the taken and the confirm bitmap; UI
                    // update failures are only logged.
                    model.setTakenBitmap(filterBitmap, index);
                    model.setConfirmBitmap(filterBitmap, index);

                    try {
                        takeLayer.updateConfirmScreenImage(filterBitmap);
                        takeLayer.applyConfirmImageViewChanges(false);
                    } catch (Exception ex) {
                        LOG.error(ex);
                    }
                }
            });
        }
    };

    public void loadSelectedGalleryItem(final String path, final boolean isFromHistory) {
        LOG.verbose(String.format("%s.loadSelectedGalleryItem(): path=%s, fromGalleryHistory=%s",
                CameraController.class.getSimpleName(), path, isFromHistory));

        // Any path beginning with "http", which includes "https", is rejected with a toast.
        if(path.startsWith(HTTP) || path.startsWith(HTTPS)) {
            CustomToastHelper.showNotifyToast(R.string.alert_not_support_web_url);
            return;
        }

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            int orientation = 0;
            int iso = 0;
            Bitmap confirmBitmap;

            @Override
            public boolean executeExceptionSafely() throws Exception, Error {
                try {
                    ExifInterface exif;
                    exif = new ExifInterface(path);
                    // ISO defaults to 200 when the tag is missing. EXIF rotations of 90, 180 and
                    // 270 map to those degrees; anything else maps to 0.
                    iso = exif.getAttributeInt(ExifInterface.TAG_ISO, 200);
                    int exifRotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);
                    switch (exifRotate) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            orientation = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            orientation = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            orientation = 270;
                            break;
                        default:
                            orientation = 0;
                            break;
                    }
                } catch (Exception e1) {
                    orientation = 0;
                    iso = 200;
                    LOG.error(e1);
                }
                final Rect viewRect = takeLayer.getConfirmViewRect();
                // Decoded already rotated and sized for the confirm view's rectangle.
                confirmBitmap = BitmapUtils.loadBitmapForConfirmView(path, orientation, viewRect);
                return true;

            }

            @Override
            public void onResult(boolean success, Exception exception) {
                // A null bitmap counts as failure even if the command returned true.
                if (!success || exception != null || confirmBitmap == null) {
                    LOG.error("loadSelectedGalleryItem : bitmap is not loaded");
                    CustomSnackBarHelper.showError(owner, R.string.alert_photo_load_error);
                    return;
                }
                onLoadedGalleryItemBitmap(confirmBitmap, iso, path, isFromHistory);
            }
        }).execute();
    }

    /**
     * Marks the slot as a gallery image, resets the filter to index 0 and runs the picture through
     * the GL filter. Completion is posted to the main looper so onCompleteTakePicture runs there,
     * whatever thread delivers the filter callback.
     */
    private void onLoadedGalleryItemBitmap(Bitmap picture, int iso, final String path, final boolean isFromHistory) {
        LOG.verbose(String.format("%s.onLoadedGalleryItemBitmap(): picture=%s, iso=%d, path=%s, fromHistory=%s",
                CameraController.class.getSimpleName(), picture, iso, path, isFromHistory));

        CameraModel.TakenData takenData = model.getTakenData(model.handlingIndex);
        takenData.fromCamera = false;
        takenData.fromGalleryHistory = isFromHistory;

        takeLayer.setCameraFaceDetactionState(true);

        model.setTakenFileName(path, model.handlingIndex);
        eventController.onFilterSelected(0, false);

        final int _iso = iso;
        this.takeLayer.applyFilter(picture, new GLRenderer.OnAppliedFilter() {

            @Override
            public void onAppliedFilter(final Bitmap filterAppliedBitmap) {
                LOG.verbose(String.format("%s.onLoadedGalleryItemBitmap().onAppliedFilter(): bitmap=%s", CameraController.class
                        .getSimpleName(), filterAppliedBitmap));

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onCompleteTakePicture(filterAppliedBitmap, _iso);
                    }
                });
            }
        });
    }

    public void finishActivity() {
        this.owner.finish();
        this.owner.overridePendingTransition(R.anim.hold, R.anim.exit_to_bottom);
    }

    public void setBrightness(float brightness) {
        // The JUnit assertion throws for values outside [-1, 1], for example 1.2.
        Assert.assertTrue(-1.0f <= brightness && brightness <= 1.0f);
        this.hardwareController.setBrightness(brightness);
    }
    
    public void stopLoadingAnimation() {
        this.takeLayer.stopLoadingAnimation();
    }

    /**
     * Prefixes of web paths that loadSelectedGalleryItem rejects.
     */
    private static final String HTTP = "http";
    private static final String HTTPS = "https";
}
