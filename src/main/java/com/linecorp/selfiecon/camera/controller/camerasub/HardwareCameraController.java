/*
 * Wraps the legacy android.hardware.Camera for one activity: it opens a device, starts and stops
 * its preview, focuses, captures and releases it. The open device sits in a static field shared by
 * every instance and is guarded by the static sync lock. Each status change goes into the shared
 * CameraModel.cameraStatus, and the model also receives the camera id, focus capabilities,
 * orientation and face-detection flag. The expected order is open (which blocks until another
 * thread calls setSurfaceReady(true)), then startPreview, then autoFocus or takePicture, then
 * release. Autofocus runs on a HandyExecutor thread, and a 5-second timeout posted on this
 * object's Handler cancels it.
 */
package com.linecorp.selfiecon.camera.controller.camerasub;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static android.hardware.Camera.Parameters.FOCUS_MODE_AUTO;
import static android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
import static android.hardware.Camera.Parameters.FOCUS_MODE_MACRO;
import static com.linecorp.selfiecon.camera.model.CameraModel.CameraStatus.CLOSING;
import static com.linecorp.selfiecon.camera.model.CameraModel.CameraStatus.NOT_OPENED;
import static com.linecorp.selfiecon.camera.model.CameraModel.CameraStatus.OPENED_BUT_PREVIEW_NEED_TO_RESTART;
import static com.linecorp.selfiecon.camera.model.CameraModel.CameraStatus.OPENED_BUT_PREVIEW_NOT_READY;
import static com.linecorp.selfiecon.camera.model.CameraModel.CameraStatus.OPENING;
import static com.linecorp.selfiecon.camera.model.CameraModel.CameraStatus.PREVIEW_READY;
import static com.linecorp.selfiecon.camera.model.CameraModel.CameraStatus.STOPING_PREVIEW;
import static com.linecorp.selfiecon.camera.model.CameraModel.cameraStatus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.model.CameraModel.CameraStatus;
import com.linecorp.selfiecon.camera.model.HardwareCameraParameters;
import com.linecorp.selfiecon.camera.model.OrientationType;
import com.linecorp.selfiecon.common.exception.CancelledException;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

@SuppressLint("NewApi")
public class HardwareCameraController {
    protected static final LogObject LOG = LogTag.LOG_CAMERA;

    /**
     * Holds the cached Camera.Parameters built at open; autofocus edits and reapplies these cached
     * values rather than reading them back from the camera.
     */
    private final HardwareCameraParameters parameters;
    /**
     * Lock shared by all instances; every method that changes the static camera or its status
     * takes it, so an open, release or focus from one instance waits for the others.
     */
    public static final Object sync = new Object();
    /**
     * The single open device, or null when nothing is open; it is cleared in releaseInternal even
     * if Camera.release throws.
     */
    public static volatile Camera camera;

    private final Activity owner;

    private final CameraModel model;

    /**
     * Milliseconds after setFocusing(true) before onAutoFocusTimeout cancels a focus that never
     * reported back.
     */
    private static final int FOCUS_TIMEOUT = 5000;

    /**
     * Set at open by checkFocusAreaSupported; when false, autoFocus ignores the touch rectangle
     * and leaves the focus mode unchanged.
     */
    private boolean focusAreaSupported = false;

    private Camera.FaceDetectionListener faceDetectionListener;
    private OrientationType orientationType = OrientationType.PORTRAIT;

    /**
     * Written by the surface owner's thread and read by the opening thread, so it is volatile;
     * waitUntilSurfaceReady reads it under waitableIfSurfaceNotReady.
     */
    private volatile boolean surfaceReadyFlag = false;
    private volatile boolean isReadyToFocus = false;

    private boolean isFocusing = false;
    /**
     * Monitor that the open sequence waits on until the surface becomes ready;
     * setSurfaceReady(true) notifies it.
     */
    private final Object waitableIfSurfaceNotReady = new Object();

    public HardwareCameraController(Activity owner, CameraModel model) {
        this.owner = owner;
        this.model = model;
        parameters = new HardwareCameraParameters();
    }

    public boolean isFocusAreaSupported() {
        return focusAreaSupported;
    }

    /**
     * Only a change from false to true takes the monitor and wakes a blocked open; setting false
     * just clears the flag, and repeating the current value does nothing.
     */
    public void setSurfaceReady(boolean flag) {
        if (this.surfaceReadyFlag == flag) {
            return;
        }
        if (flag == false) {
            this.surfaceReadyFlag = false;
        } else {
            synchronized (waitableIfSurfaceNotReady) {
                surfaceReadyFlag = true;
                waitableIfSurfaceNotReady.notify();
            }
        }
    }

    /**
     * Any device already open is released first, so calling open twice closes and reopens rather
     * than leaking the first Camera. Failures come back as IOException, except an interrupted
     * surface wait, which surfaces as CancelledException.
     */
    public void open(SurfaceHolder surfaceHolder, int cameraId, Object focusCallback) throws IOException {
        synchronized (sync) {
            LOG.error("HardwareCameraController.open : call");
            if (camera != null) {
                LOG.error("HardwareCameraController.open : camera is not null");
                release();
            }

            openThreadSafely(surfaceHolder, cameraId, focusCallback);
        }
    }

    /**
     * Runs the full teardown under sync and only logs exceptions. With the torch on, the preview
     * is started first, so that stopPreview, which acts only in PREVIEW_READY, stops it before the
     * clear and the release.
     */
    public void release() {
        synchronized (sync) {
            try {
                if (camera != null) {
                    startPreviewIfTorchMode();
                    stopPreview();
                    clearPreviewCallback();
                    releaseInternal();
                }
            } catch (Exception e) {
                LOG.warn(e);
            }
        }
    }

    private void startPreviewIfTorchMode() {
        if (FLASH_MODE_TORCH.equals(parameters.getLastFlashMode())) {
            startPreview();
        }
    }

    /**
     * Returns early when the model already reports a ready preview or no camera is open. After
     * takePicture the status is OPENED_BUT_PREVIEW_NEED_TO_RESTART, so the old preview is stopped
     * before it is started again. Exceptions are printed and leave the status unchanged.
     */
    public void startPreview() {
        synchronized (sync) {
            if (model.isReadyToPreview()) {
                LOG.warn("=== preview is already ready");
                return;
            }
            if (camera == null) {
                return;
            }

            if (AppConfig.isDebug()) {
                LOG.info("=== startPreview begin");
            }
            try {
                if (OPENED_BUT_PREVIEW_NEED_TO_RESTART.equals(cameraStatus)) {
                    camera.stopPreview();
                }

                prepareContinuousFocus();

                camera.startPreview();
                setReadyToFocus(true);
                setCameraState(PREVIEW_READY);
            } catch (Exception o_O) {
                o_O.printStackTrace();
            }
        }
    }

    /**
     * Clears the move callback when the device has no continuous-picture mode; otherwise installs
     * the model's callback, which is stored as Object and is cast only on API 16 and above.
     */
    private void prepareContinuousFocus() {
        if (!model.continuousFocus) {
            setAutoFocusMoveCallback(null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setAutoFocusMoveCallback((Camera.AutoFocusMoveCallback) model.focusMoveCallback);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setAutoFocusMoveCallback(Camera.AutoFocusMoveCallback focusMoveCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                camera.setAutoFocusMoveCallback(focusMoveCallback);
            } catch (Exception o_O) {
                LOG.warn("setAutoFocusMoveCallback failed", o_O);
            }
        }
    }

    public HardwareCameraParameters getCameraParameters() {
        return parameters;
    }

    /**
     * Three guards make this a no-op: no camera, no camera id recorded in the model, or a status
     * other than PREVIEW_READY. Only a full stop reaches OPENED_BUT_PREVIEW_NOT_READY and turns
     * off readiness to focus.
     */
    public void stopPreview() {
        synchronized (sync) {
            if (camera == null) {
                return;
            }
            if (!isOpenedHere()) {
                LOG.warn("=== stopPreview skipped camera is not opened here ===");
                return;
            }

            if (!PREVIEW_READY.equals(cameraStatus)) {
                LOG.warn("preview is not ready");
                return;
            }

            setCameraState(STOPING_PREVIEW);
            camera.stopPreview();

            setReadyToFocus(false);
            setCameraState(OPENED_BUT_PREVIEW_NOT_READY);
        }
    }

    public void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
        faceDetectionListener = listener;
    }

    /**
     * Reports true when no camera is open, so callers checking before open are not told detection
     * is missing.
     */
    public boolean isSupportFaceDetection() {
        if (camera == null) {
            return true;
        }
        Camera.Parameters cameraParameter = camera.getParameters();
        return cameraParameter.getMaxNumDetectedFaces() > 0;
    }


    /**
     * Posted 1500 ms after detection starts, so model.faceDetecting turns true only after that
     * delay; stopFaceDetection removes it so a stop within the delay leaves the flag false.
     */
    private Runnable lazyFaceDetectRunnable = new Runnable() {
        @Override
        public void run() {
            model.faceDetecting = true;
        }
    };

    private void startFaceDetection() {
        if (!isSupportFaceDetection()) {
            LOG.info("HardwareCameraController.isSupportFaceDetection:false");
            return;
        }

        try {

            camera.setFaceDetectionListener(faceDetectionListener);
            camera.startFaceDetection();
        } catch (Exception o_O) {
            model.faceDetecting = false;
        }

        handler.postDelayed(lazyFaceDetectRunnable, 1500);
    }

    private void stopFaceDetection() {
        if (!isSupportFaceDetection()) {
            return;
        }

        handler.removeCallbacks(lazyFaceDetectRunnable);
        camera.stopFaceDetection();
        model.faceDetecting = false;
    }

    /**
     * Skips when no camera id is recorded in the model, since the id is the only sign that this
     * controller opened the device. The finally block resets camera, id, focus state and status
     * even if Camera.release throws.
     */
    private void releaseInternal() {
        synchronized (sync) {
            if (camera == null) {
                LOG.warn("HardwareCameraController.releaseInternal skip : camera is  null ");
                return;
            }
            if (!isOpenedHere()) {
                LOG.warn("HardwareCameraController.releaseInternal skip : isOpenHere is not  ");
                return;
            }

            try {
                setCameraState(CLOSING);
                parameters.setLastFlashMode(FLASH_MODE_OFF);
                camera.release();
            } finally {
                camera = null;
                model.setCurrentCameraId(-1);
                setReadyToFocus(false);
                setFocusing(false);
                setCameraState(NOT_OPENED);
            }

        }
    }

    /**
     * A current camera id of -1 marks "not opened"; releaseInternal restores that value on close.
     */
    private boolean isOpenedHere() {
        return model.getCurrentCameraId() != -1;
    }

    /**
     * Becoming ready also ends any focusing, which cancels the pending timeout and drops the
     * stored callback.
     */
    public void setReadyToFocus(boolean isReadyToFocus) {
        this.isReadyToFocus = isReadyToFocus;
        if (isReadyToFocus) {
           setFocusing(false);
        }
    }

    /**
     * Both this flag and the model's preview readiness must hold; stopPreview and releaseInternal
     * clear the flag, and startPreview sets it.
     */
    public boolean isReadyToFocus() {
        return isReadyToFocus && model.isReadyToPreview();
    }

    public boolean isFocusing() {
        return isFocusing;
    }

    public void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw, final Camera.PictureCallback postView, final Camera.PictureCallback jpeg) {
        synchronized (sync) {
            // The status is set before the capture call; if it throws, the earlier status is
            // restored and the exception is rethrown.
            final CameraStatus previousStatus = cameraStatus;
            setCameraState(OPENED_BUT_PREVIEW_NEED_TO_RESTART);
            try {
                if (AppConfig.isDebug()) {
                    LOG.info("=== take begin ===");
                }

                camera.takePicture(shutter, raw, postView, jpeg);

                if (AppConfig.isDebug()) {
                    LOG.info("=== take end ===");
                }
            } catch (RuntimeException o_O) {
                setCameraState(previousStatus);
                throw o_O;
            }
        }
    }

    /**
     * Installs the preview callback so the camera hands preview frames to it instead of running
     * the capture pipeline; the callback stays installed until clearPreviewCallback. The status
     * handling matches takePicture, so the next startPreview restarts the preview.
     */
    public void takePictureSilently(final Camera.PreviewCallback previewCallback) {
        synchronized (sync) {
            final CameraStatus previousStatus = cameraStatus;
            setCameraState(OPENED_BUT_PREVIEW_NEED_TO_RESTART);
            try {
                if (AppConfig.isDebug()) {
                    LOG.info("=== take silently begin ===");
                }

                camera.setPreviewCallback(previewCallback);

                if (AppConfig.isDebug()) {
                    LOG.info("=== take silently end ===");
                }
            } catch (RuntimeException o_O) {
                setCameraState(previousStatus);
                throw o_O;
            }
        }
    }

    /**
     * Each call with true posts another timeout on the handler; a call with false removes every
     * pending timeout and forgets the callback that cancelAutoFocus would notify.
     */
    public void setFocusing(boolean isFocusing) {
        this.isFocusing = isFocusing;
        if (isFocusing) {
            handler.postDelayed(onAutoFocusTimeout, FOCUS_TIMEOUT);
        } else {
            lastAutoFocusCallbackForCanceling = null;
            handler.removeCallbacks(onAutoFocusTimeout);
        }
    }

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that built
     * this controller; that thread needs a Looper, and the timeout and face-detection runnables
     * run there.
     */
    private final Handler handler = new Handler();

    /**
     * Callback of the focus in flight, kept so a timeout can report failure to it;
     * setFocusing(false) clears it.
     */
    private Camera.AutoFocusCallback lastAutoFocusCallbackForCanceling = null;

    private Runnable onAutoFocusTimeout = new Runnable() {
        @Override
        public void run() {
            LOG.warn("auto focus timeout!");

            cancelAutoFocus();

        }
    };

    /**
     * The order matters: the callback is called with false before setFocusing(false) clears the
     * stored reference. The hardware cancel then runs on an executor thread under sync, so the
     * handler thread never waits for the lock.
     */
    private void cancelAutoFocus() {
        // reports a failed focus to the pending callback, then cancels focusing on the camera
        if (isFocusing()) {
            if (lastAutoFocusCallbackForCanceling != null) {
                lastAutoFocusCallbackForCanceling.onAutoFocus(false, camera);
            }
            setFocusing(false);

            HandyExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (sync) {
                        if (AppConfig.isDebug()) {
                            LOG.info("=== cancelAutoFocus");
                        }
                        camera.cancelAutoFocus();
                    }
                }
            });
        }
    }

    /**
     * Does nothing unless the preview is ready. The focusing state and the timeout are set on the
     * calling thread before the camera call is handed to an executor, so isFocusing is true as
     * soon as this returns.
     */
    public void autoFocus(final Camera.AutoFocusCallback cb, final Rect touchRect) {
        if (!model.isReadyToPreview()) {
            return;
        }

        setReadyToFocus(false);
        setFocusing(true);

        lastAutoFocusCallbackForCanceling = cb;

        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                autoFocusThreadSafely(cb, touchRect);
            }
        });
    }

    /**
     * With focus areas supported, the touch rectangle becomes a single Camera.Area of weight 1,
     * which is the lowest weight the API accepts. Its coordinates must already be in the camera's
     * -1000..1000 space. A null rectangle passes null, which lets the driver choose the area. The
     * mode is forced to auto before focusing starts.
     */
    private void autoFocusThreadSafely(Camera.AutoFocusCallback cb, Rect touchRect) {
        synchronized (sync) {
            if (isFocusAreaSupported()) {
                Camera.Parameters params = parameters.getCachedParams();

                if (AppConfig.isDebug()) {
                    LOG.debug("setFocusAreas " + touchRect);
                }

                if (touchRect != null) {
                    List<Camera.Area> focusRects = new ArrayList<>();
                    final Camera.Area area = new Camera.Area(touchRect, 1);
                    focusRects.add(area);
                    params.setFocusAreas(focusRects);
                } else {
                    params.setFocusAreas(null);
                }

                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(params);
            }

            camera.autoFocus(cb);
        }
    }

    /**
     * The steps run in a fixed order: the camera and parameters are set up first, and then the
     * thread blocks on the surface. Facing and camera count are read after the wait, and the
     * status reaches OPENED_BUT_PREVIEW_NOT_READY only if every step succeeds. Any failure
     * releases the device before rethrowing. Returns at once if another call has already opened a
     * camera.
     */
    private void openThreadSafely(SurfaceHolder surfaceHolder, int cameraId, Object focusCallback) throws IOException {
        synchronized (sync) {
            if (camera != null) {
                LOG.error("HardwareCameraController.openThreadSafely : camera is not null ");
                return;
            }

            try {
                model.focusMoveCallback = focusCallback;
                model.setCurrentCameraId(openSafely(cameraId));

                Camera.Parameters newParams = parameters.buildParams(owner);
                parameters.updateCameraParams(newParams);
                model.setHardwareCameraParam(parameters);

                camera.setParameters(newParams);
                updateDisplayOrientation();

                checkAutoFocus();
                checkFocusAreaSupported();

                waitUntilSurfaceReady();
                updateFacingFrontStatus();
                updateNumberOfCameras();

                setCameraState(OPENED_BUT_PREVIEW_NOT_READY);

            } catch (final CancelledException ignore) {
                LOG.error("HardwareCameraController.openThreadSafely : CancelledException");
                releaseInternal();
                throw ignore;
            } catch (Exception o_O) {
                LOG.error("HardwareCameraController.openThreadSafely : Exception");
                releaseInternal();
                throw new IOException(o_O);
            }
        }
    }

    /**
     * Sanitizes the id before opening. For example, 5 becomes 0, and 1 on a device with a single
     * camera becomes 0. If the activity finished or was destroyed while Camera.open ran, the new
     * device is released and IOException is thrown. The static field is not set in that case.
     */
    private int openSafely(int cameraId) throws IOException {
        setCameraState(OPENING);

        if (cameraId < 0 || cameraId > 1) {
            LOG.warn("out of range cameraId" + cameraId);
            cameraId = 0;
        }

        final boolean canSwitchCamera = canSwitchCamera();
        if (!canSwitchCamera && cameraId == 1) {
            LOG.warn("can not switch camera");
            cameraId = 0;
        }

        Camera tmpCamera = Camera.open(cameraId);
        if (owner.isFinishing() || Build.VERSION.SDK_INT >= 17 && owner.isDestroyed()) {
            LOG.warn("camera opened: finished " + owner);
            tmpCamera.release();
            throw new IOException("Camera was opened, but activity is invalid");
        }
        camera = tmpCamera;
        return cameraId;
    }

    public boolean canSwitchCamera() {
        return getNumberOfCameras() > 1;
    }

    /**
     * A result of 0 is neither applied nor stored, so the model keeps whatever orientation it held
     * before.
     */
    private void updateDisplayOrientation() {
        final int displayOrientation = getDisplayOrientation();
        if (displayOrientation != 0) {
            camera.setDisplayOrientation(displayOrientation);
            model.setDisplayOrientation(displayOrientation);
        }
    }

    @SuppressWarnings("deprecation")
    public int getDisplayOrientation() {
        // Forced landscape yields 0, which updateDisplayOrientation then skips; otherwise the
        // rotation comes from the activity's display and the current camera id.
        return orientationType.isForceLandscape() ? 0 : CameraDisplayOrientation.getDisplayOrientation(owner, model.getCurrentCameraId());
    }

    /**
     * Either auto or macro mode counts as autofocus support, and continuous-picture mode enables
     * continuous focus. If the mode list cannot be read, for example when it is null, the flags
     * found so far are stored, both false in that case.
     */
    private void checkAutoFocus() {
        boolean mode_is_support_autofocus = false;
        boolean continuousFocus = false;

        try {
            final List<String> focusModeList = parameters.getCachedParams().getSupportedFocusModes();
            if (AppConfig.isDebug()) {
                LOG.debug("focusModeList " + focusModeList);
            }

            for (String mode : focusModeList) {
                if (FOCUS_MODE_AUTO.equals(mode)
                        || FOCUS_MODE_MACRO.equals(mode)) {
                    mode_is_support_autofocus = true;
                }

                if (FOCUS_MODE_CONTINUOUS_PICTURE.equals(mode)) {
                    continuousFocus = true;
                }

            }
        } catch (Exception o_O) {
            LOG.warn(o_O.getMessage(), o_O);
        }

        model.canAutoFocus = mode_is_support_autofocus;
        model.continuousFocus = continuousFocus;
    }

    /**
     * Tap-to-focus needs both a positive focus-area count and auto mode in the supported list,
     * because autoFocusThreadSafely switches to auto before focusing on the area.
     */
    private void checkFocusAreaSupported() {
        Camera.Parameters parameters = this.parameters.getCachedParams();
        boolean isSupportedDevice = isSupportedDevice(FOCUS_MODE_AUTO, parameters.getSupportedFocusModes());
        focusAreaSupported = parameters.getMaxNumFocusAreas() > 0 && isSupportedDevice;
        LOG.info(String.format(Locale.getDefault(), "focusAreaSupported = %s, getMaxNumFocusAreas = %d", focusAreaSupported, parameters.getMaxNumFocusAreas()));
    }

    /**
     * A null list counts as unsupported instead of throwing.
     */
    private boolean isSupportedDevice(String value, List<String> list) {
        return (list != null) && (list.indexOf(value) >= 0);
    }

    /**
     * The open thread keeps sync while it waits here; only the waitable monitor is released, and
     * setSurfaceReady takes that monitor alone. An interrupt is turned into CancelledException,
     * which makes openThreadSafely release the device.
     */
    private void waitUntilSurfaceReady() {
        try {
            synchronized (waitableIfSurfaceNotReady) {
                if (surfaceReadyFlag == false) {
                    LOG.warn("=== begin to wait until surface ready");
                    waitableIfSurfaceNotReady.wait();
                }
            }
        } catch (InterruptedException e) {
            LOG.warn("=== waitableIfSurfaceNotReady interrupted");
            throw new CancelledException();
        }
    }

    private void updateFacingFrontStatus() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(model.getCurrentCameraId(), info);
        model.setFacingFront(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * The count is cached in the model and queried again only while the cached value is zero or
     * negative.
     */
    public int getNumberOfCameras() {
        if (model.numberOfCameras <= 0) {
            model.numberOfCameras = Camera.getNumberOfCameras();
        }
        return model.numberOfCameras;
    }

    private void updateNumberOfCameras() {
        if (model.numberOfCameras <= 0) {
            model.numberOfCameras = Camera.getNumberOfCameras();
        }
    }

    private void setCameraState(CameraStatus state) {
        cameraStatus = state;
    }

    /**
     * Exceptions are logged, not thrown, so release continues to releaseInternal.
     */
    public void clearPreviewCallback() {
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
            } catch (Exception o_O) {
                LOG.warn(o_O.getMessage(), o_O);
            }
        }
    }

    public void setPreviewTexture(SurfaceTexture cameraTexture) {
        if (camera != null) {
            try {
                camera.setPreviewTexture(cameraTexture);
            } catch (Exception o_O) {
                LOG.warn(o_O.getMessage(), o_O);
            }
        }
    }

    /**
     * Returns null when no camera is open or reading its parameters fails.
     */
    public Camera.Parameters getParameters() {
        if (camera != null) {
            try{
                return camera.getParameters();
            }catch(Exception e){
                LOG.warn(e.getMessage(),e);
            }
        }

        return null;
    }

    /**
     * Maps a brightness to an exposure step between the device's limits. For example, with limits
     * -12 and 12 and a brightness of 0.5: 24 × 1.5 / 2 = 18, then 18 − 12 + 0.5 = 6.5, which is
     * truncated to 6. The value is clamped to the limits before the cast. Outside PREVIEW_READY
     * only a warning is logged.
     */
    public void setBrightness(float brightness) {
        if (cameraStatus != PREVIEW_READY) {
            LOG.warn("setBrightness(): Camera was released");
        } else {
            final Camera.Parameters cameraParameters = camera.getParameters();
            final int maxExposureCompensation = cameraParameters.getMaxExposureCompensation();
            final int minExposureCompensation = cameraParameters.getMinExposureCompensation();
            final float rangeCenterValue = (maxExposureCompensation - minExposureCompensation) * (1 + brightness) / 2f;
            float correctRange = rangeCenterValue + minExposureCompensation + 0.5f;
            correctRange = Math.max(minExposureCompensation, Math.min(maxExposureCompensation, correctRange));
            cameraParameters.setExposureCompensation((int) correctRange);
            camera.setParameters(cameraParameters);
        }
    }

}
