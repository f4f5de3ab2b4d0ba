/*
 * Wraps the legacy android.hardware.Camera, kept in a static field and guarded by the static lock
 * sync along with a static status, so every instance shares one camera and one state. open
 * releases any current camera, then openThreadSafely opens it, applies parameters and orientation,
 * checks focus-area support, blocks until setSurfaceReady(true), attaches the surface and sets
 * OPENED_BUT_PREVIEW_NOT_READY. startPreview moves the status to PREVIEW_READY and starts face
 * detection; autoFocus, takePicture and stopPreview act only from states set by the earlier steps,
 * and release stops the preview and frees the camera. Focus runs on HandyExecutor under sync, with
 * a Handler timeout that reports failure if no result comes within FOCUS_TIMEOUT.
 */
package com.linecorp.lineselfie.android.camera.controller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.linecorp.lineselfie.android.camera.model.CameraParameters;
import com.linecorp.lineselfie.android.camera.model.OrientationType;
import com.linecorp.lineselfie.android.camera.view.CameraView;
import com.linecorp.lineselfie.android.common.exception.CancelledException;
import com.linecorp.lineselfie.android.helper.HandyExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

@SuppressWarnings("deprecation")
public class HardwareCameraController {
    public static final int INVALID_CAMERA_ID = -1;

    /**
     * Milliseconds between setFocusing(true) and the onAutoFocusTimeout run that cancels focusing.
     */
    private static final int FOCUS_TIMEOUT = 5000;

    /**
     * Static and volatile, so every instance and thread sees the same camera; writes happen under
     * sync.
     */
    public volatile static Camera camera;

    /**
     * Lock held by every method that opens, releases, previews, captures or focuses.
     */
    public static Object sync = new Object();

    public enum CameraStatus {
        /**
         * 카메라가 open되지 않은 상태
         */
        NOT_OPENED,

        /**
         * 카메라가 open되는 중
         */
        OPENNING,

        /**
         * 카메라가 open되었으나 preview를 시작할 준비가 아직 되지 않은 상태<br/>
         * (예: openThreadSafely에서 setDisplayOrientation이 아직 호출되지 않았을 수 있는 상태)
         */
        OPENED_BUT_PREVIEW_NOT_READY,

        /**
         * 카메라는 open되었고, 사진을 찍고 preview가 다시 시작 되어야 하는 상태
         */
        OPENED_BUT_PREVIEW_NEED_TO_RESTART,

        PREPARING_PREVIEW,

        /**
         * 카메라가 open되었고, preview를 있는 상태
         */
        PREVIEW_READY,

        /**
         * Set only for the span of camera.stopPreview inside stopPreview.
         */
        STOPING_PREVIEW,

        /**
         * Set just before camera.release in releaseInternal; the finally block then moves to
         * NOT_OPENED.
         */
        CLOSING
    }

    private static final LogObject LOG = new LogObject("camera");

    private CameraView view;
    private Activity owner;

    //FIXME hard code
    private OrientationType orientationType = OrientationType.PORTRAIT;

    private CameraParameters parameters;

    // open을 호출할 때 openSafely에서 결정한 결과를 여기에 저장함. stopPreview, releaseInternal에서
    // 사용함. 이 메소드들이 호출될 당시에 만약 프론트/리어 카메라가 스왑되었더라도 일관성 있게 처리하기 위함
    private volatile int curCameraId = INVALID_CAMERA_ID;
    private boolean focusAreaSupported = false;

    /**
     * Paired with waitableIfSurfaceNotReady: openThreadSafely waits on that monitor until
     * setSurfaceReady(true) sets this flag and notifies.
     */
    private volatile boolean surfaceReadyFlag = false;
    private volatile boolean readyToFocus = false;
    private boolean focusing = false;
    private  boolean isFacingFront = false;
    /**
     * -1 until the first successful open; afterwards computed once and kept.
     */
    private volatile int numberOfCameras = -1;
    private Object waitableIfSurfaceNotReady = new Object();

    /**
     * Created without a Looper argument, so it posts to the thread that constructs the controller;
     * the focus timeout runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Kept so a timeout can report a failed focus to the same callback passed to autoFocus;
     * cleared by setFocusing(false).
     */
    private Camera.AutoFocusCallback lastAutoFocusCallbackForCanceling = null;

    private Runnable onAutoFocusTimeout = new Runnable() {
        public void run() {
            LOG.warn("auto focus timeout!");
            cancelAutoFocus();
        }
    };

    public HardwareCameraController(Activity owner, CameraParameters parameters) {
        this.owner = owner;
        this.parameters = parameters;
    }

    public boolean isFocusAreaSupported() {
        return focusAreaSupported;
    }

    public void setView(CameraView view) {
        this.view = view;
    }

    public void setSurfaceReady(boolean ready) {
        if (surfaceReadyFlag != ready) {
            if (!ready) {
                surfaceReadyFlag = false;
            } else {
                // Setting the flag inside the monitor means the waiter cannot check the flag and
                // start waiting between the write and the notify.
                synchronized (waitableIfSurfaceNotReady) {
                    surfaceReadyFlag = true;
                    waitableIfSurfaceNotReady.notify();
                }
            }
        }
    }

    public void open(SurfaceHolder holder, int cameraId) throws IOException {
        synchronized (sync) {
            if (camera != null) {
                // An existing camera is fully released before another is opened, under the same
                // lock.
                release();
            }
            openThreadSafely(holder, cameraId);
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }
    }

    public void release() {
        synchronized (sync) {
            try {
                if (camera != null) {
                    // If the torch was on, the preview is started so that stopPreview, which only
                    // acts from PREVIEW_READY, really stops it; any exception in this sequence is
                    // logged rather than thrown.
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
        if (Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getLastFlashMode())) {
            startPreview();
        }
    }

    public void startPreview() {
        synchronized (sync) {
            if (isReadyToPreview()) {
                LOG.warn("=== preview is already ready");
                return;

            } else if (camera != null) {
                if (AppConfig.isDebug()) {
                    LOG.info("=== startPreview begin");
                }

                try {
                    final CameraStatus cameraStatus = getCameraStatus();
                    // The status is changed only after camera.startPreview succeeds, so an
                    // exception leaves the earlier status in place and is only printed.
                    if (CameraStatus.OPENED_BUT_PREVIEW_NEED_TO_RESTART.equals(cameraStatus)) {
                        // stop the preview left over from the last capture before restarting it
                       camera.stopPreview();
                    }

                    camera.startPreview();

                    // setReadyToFocus(true) also clears focusing and cancels a pending focus
                    // timeout.
                    setReadyToFocus(true);
                    setCameraState(CameraStatus.PREVIEW_READY);

                    startFaceDetection();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (AppConfig.isDebug()) {
                    }

                }
            }
        }
    }

    public void stopPreview() {
        synchronized (sync) {
            if (camera != null) {
                // Only a camera opened through openSafely, which records curCameraId, is stopped
                // here.
                if (!isOpenedHere()) {
                    LOG.warn("=== stopPreview skipped camera is not opened here ===");
                } else if (!CameraStatus.PREVIEW_READY.equals(getCameraStatus())) {
                    LOG.warn("preview is not ready");
                } else {
                    setCameraState(CameraStatus.STOPING_PREVIEW);
                    camera.stopPreview();
                    setReadyToFocus(false);
                    setCameraState(CameraStatus.OPENED_BUT_PREVIEW_NOT_READY);
                }
            }
        }
    }

    public boolean isReadyToPreview() {
        return getCameraStatus().equals(CameraStatus.PREVIEW_READY);
    }

    private void startFaceDetection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && camera.getParameters().getMaxNumDetectedFaces() > 0) {
            owner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setFaceDetectionTextVisibility(false);
                }
            });
            // Results are shown on the UI thread because this listener is not called on it.
            if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
                camera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
                    @Override
                    public void onFaceDetection(final Camera.Face[] faces, Camera camera) {
                        // Results are ignored while a capture has left the status at
                        // OPENED_BUT_PREVIEW_NEED_TO_RESTART.
                        if (getCameraStatus() != CameraStatus.OPENED_BUT_PREVIEW_NEED_TO_RESTART) {
                            owner.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.setFaceDetectionTextVisibility(true);
                                    if (faces.length > 0) {
                                        view.setCameraFaceDetectionState(true);
                                    } else {
                                        view.setCameraFaceDetectionState(false);
                                    }
                                }
                            });
                        }
                    }
                });
                try {
                    camera.startFaceDetection();
                } catch (Exception e) {
                    Log.d("BTS", e.getMessage());
                }
            }
        } else {
            Log.d("BTS", "build version: " + Build.VERSION.SDK_INT + " /  detect faces max num: "
                    + camera.getParameters().getMaxNumDetectedFaces());

            view.setFaceDetectionTextVisibility(false);
        }
    }

    /*
     * 현재 프로세스에서 카메라를 열어서 사용하고 있을 경우에만 그 카메라를 release시킬 수 있도록 함
     */
    private void releaseInternal() {
        synchronized (sync) {
            if (camera != null) {
                if (!isOpenedHere()) {
                    LOG.warn("=== releaseInternal skipped camera is not opened here ===");
                } else {
                    try {
                        setCameraState(CameraStatus.CLOSING);

                        // Resetting the remembered flash mode stops the next release from
                        // restarting the preview for torch mode.
                        parameters.setLastFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                        camera.release();
                    } finally {
                        // The finally block resets the camera reference, id and flags even when
                        // camera.release throws.
                        camera = null;
                        curCameraId = INVALID_CAMERA_ID;

                        setReadyToFocus(false);
                        setFocusing(false);
                        setCameraState(CameraStatus.NOT_OPENED);
                    }
                }
            }
        }
    }

    private boolean isOpenedHere() {
        return curCameraId != INVALID_CAMERA_ID;
    }

    /*
     * FOCUS
     */

    public void setReadyToFocus(boolean ready) {
        // Only the ready case clears focusing, which also removes the pending timeout.
        readyToFocus = ready;
        if (ready) {
            setFocusing(false);
        }
    }

    public boolean isReadyToFocus() {
        // Both conditions are required: after autoFocus sets the flag false this stays false until
        // setReadyToFocus(true) is called again.
        return readyToFocus && isReadyToPreview();
    }

    public boolean isFocusing() {
        return focusing;
    }

    /*
     * TAKE
     */

    public void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                            final Camera.PictureCallback postView, final Camera.PictureCallback jpeg) {
        synchronized (sync) {
            // Set before capture so face detection results are muted. The status stays here until
            // startPreview runs again, and a RuntimeException restores the earlier status before
            // being rethrown.
            final CameraStatus previousStatus = getCameraStatus();
            setCameraState(CameraStatus.OPENED_BUT_PREVIEW_NEED_TO_RESTART);
            try {
                if (AppConfig.isDebug()) {
                    LOG.info("=== take begin ===");
                }
                // A null camera fails here with a NullPointerException, which is a
                // RuntimeException, so the earlier status is restored and the exception rethrown.
                camera.takePicture(shutter, raw, postView, jpeg);
                if (AppConfig.isDebug()) {
                    LOG.info("=== take end ===");
                }
            } catch (final RuntimeException e) {
                setCameraState(previousStatus);
                throw e;
            }
        }
    }

    /**
     * Registers a preview callback instead of shutter capture; frames reach cb, and the status
     * stays at OPENED_BUT_PREVIEW_NEED_TO_RESTART until startPreview runs.
     */
    public void takePictureSilently(final Camera.PreviewCallback cb) {
        synchronized (HardwareCameraController.sync) {
            final CameraStatus previousStatus = getCameraStatus();
            setCameraState(CameraStatus.OPENED_BUT_PREVIEW_NEED_TO_RESTART);
            try {
                if (AppConfig.isDebug()) {
                    LOG.info("=== take silently begin ===");
                }

                camera.setPreviewCallback(cb);

                if (AppConfig.isDebug()) {
                    LOG.info("=== take silently end ===");
                }
            } catch (final RuntimeException e) {
                setCameraState(previousStatus);
                throw e;
            }

        }
    }

    public void setFocusing(boolean isFocusing) {
        if (isFocusing) {
            // Each true call posts a separate timeout; one false call removes all of them.
            // Example: autoFocus at 0 ms with no result by 5000 ms runs cancelAutoFocus.
            handler.postDelayed(onAutoFocusTimeout, FOCUS_TIMEOUT);
        }

        focusing = isFocusing;

        if (!isFocusing) {
            lastAutoFocusCallbackForCanceling = null;
            handler.removeCallbacks(onAutoFocusTimeout);
        }
    }

    private void cancelAutoFocus() {
        if (isFocusing()) {
            // The stored callback must be called before setFocusing(false), which nulls it.
            if (lastAutoFocusCallbackForCanceling != null) {
                lastAutoFocusCallbackForCanceling.onAutoFocus(false, camera);
            }

            setFocusing(false);
            // The driver cancel runs on the executor under sync, so it waits for any open or focus
            // call holding the lock.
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

    public void autoFocus(final Camera.AutoFocusCallback autoFocusCb, final Rect focusRect) {
        // Focus starts only from PREVIEW_READY; the request is queued to the executor and the
        // status is checked again there.
        if (isReadyToPreview()) {
            setReadyToFocus(false);
            setFocusing(true);

            lastAutoFocusCallbackForCanceling = autoFocusCb;
            HandyExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    autoFocusThreadSafely(autoFocusCb, focusRect);
                }
            });
        }
    }

    private void autoFocusThreadSafely(Camera.AutoFocusCallback autoFocusCb, Rect focusRect) {
        synchronized (sync) {
            // State may have changed while the task was queued, so camera and preview are
            // rechecked under the lock.
            if (camera == null || !isReadyToPreview()) {
                return;
            }
            if (isFocusAreaSupported()) {
                Camera.Parameters parameters = this.parameters.getCachedParams();
                if (AppConfig.isDebug()) {
                    LOG.debug("setFocusAreas " + focusRect);
                }

                if (focusRect != null) {
                    List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                    // Camera.Area expects the rectangle in the driver's -1000..1000 coordinate
                    // space and a weight from 1 to 1000; with a single area the weight of 1 has no
                    // effect on ranking.
                    focusAreas.add(new Camera.Area(focusRect, 1));
                    parameters.setFocusAreas(focusAreas);

                } else {
                    // A null list lets the driver choose its own focus area.
                    parameters.setFocusAreas(null);
                }

                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);
            }

            camera.autoFocus(autoFocusCb);
        }
    }

    private void openThreadSafely(SurfaceHolder holder, int cameraId) throws IOException {
        synchronized (sync) {
            if (camera == null) {
                try {

                    // curCameraId is stored first so a failure in a later step can still be
                    // cleaned up by releaseInternal.
                    curCameraId = openSafely(cameraId);

                    Camera.Parameters params = parameters.buildParams(owner);
                    parameters.updateCameraParams(params);
                    camera.setParameters(params);

                    updateDisplayOrientation();
                    checkFocusAreaSupported();

                    // Blocks until the surface is ready while still holding sync, so other sync
                    // users wait too; the surface must exist before setPreviewDisplay.
                    waitUntilSurfaceReady();

                    camera.setPreviewDisplay(holder);

                    updateFacingFrontStatus();
                    updateNumberOfCameras();

                    setCameraState(CameraStatus.OPENED_BUT_PREVIEW_NOT_READY);
                } catch (CancelledException e) {
                    // An interrupted wait releases the camera and rethrows; any other failure is
                    // released and wrapped in IOException.
                    releaseInternal();
                    throw e;
                } catch (Exception e) {
                    releaseInternal();
                    throw new IOException(e);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private int openSafely(int cameraId) {
        setCameraState(CameraStatus.OPENNING);
        // Ids outside 0..1 fall back to 0, e.g. 2 becomes 0, and id 1 also falls back to 0 when
        // switching is not possible.
        if (cameraId < 0 || cameraId > 1) {
            LOG.warn("out of range cameraId" + cameraId);
            cameraId = 0;
        }
        final boolean canSwitchCamera = canSwitchCamera();
        if (!canSwitchCamera && cameraId == 1) {
            LOG.warn("can not switch camera");
            cameraId = 0;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            camera = Camera.open(cameraId);
        } else {
            // Below API 9 the no-argument open returns the default camera.
            camera = Camera.open();
        }

        return cameraId;
    }

    private boolean canSwitchCamera() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }



    private void updateDisplayOrientation() {
        int displayOrientation = getDisplayOrientation();
        // 0 is skipped since it is the camera's default orientation.
        if (displayOrientation != 0) {
            camera.setDisplayOrientation(displayOrientation);
        }

    }

    public int getDisplayOrientation() {
        // Force-landscape always yields 0; otherwise the rotation comes from the current camera id
        // and the activity.
        return orientationType.isForceLandscape() ? 0 :
                CameraDisplayOrientation.getDisplayOrientation(owner, getCurCameraId(), camera);
    }

    public int getCurCameraId() {
        // Reports 0 when no camera is open.
        return curCameraId == INVALID_CAMERA_ID ? 0 : curCameraId;
    }



    private void checkFocusAreaSupported() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Camera.Parameters parameters = this.parameters.getCachedParams();
            final boolean supportedDevice = isSupportedDevice(Camera.Parameters.FOCUS_MODE_AUTO,
                    parameters.getSupportedFocusModes());

            // Needs both auto focus mode and at least one focus area; below API 14 the flag keeps
            // its previous value, false unless set earlier.
            focusAreaSupported = parameters.getMaxNumFocusAreas() > 0 && supportedDevice;
            LOG.info(String.format(Locale.getDefault(), "focusAreaSupported = %s, getMaxNumFocusAreas = %d",
                    focusAreaSupported, parameters.getMaxNumFocusAreas()));
        }
    }

    private boolean isSupportedDevice(final String compareWith, final List<String> supportedValues) {
        // A null list counts as unsupported.
        return supportedValues != null && (supportedValues.indexOf(compareWith) >= 0);
    }

    private void waitUntilSurfaceReady() {
        try {
            synchronized (waitableIfSurfaceNotReady) {
                if (!surfaceReadyFlag) {
                    LOG.warn("=== begin to wait until surface ready");
                    // A single wait with no loop: one notify from setSurfaceReady(true) is enough
                    // to continue.
                    waitableIfSurfaceNotReady.wait();
                }
            }
        } catch (InterruptedException e) {
            LOG.warn("=== waitableIfSurfaceNotReady interrupted");
            // Interruption is turned into CancelledException, which openThreadSafely handles by
            // releasing the camera.
            throw new CancelledException();
        }
    }

    public boolean isFacingFront() {
        return isFacingFront;
    }

    @TargetApi(9)
    private void updateFacingFrontStatus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            isFacingFront = false;
        } else {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(getCurCameraId(), info);
            // Below API 9 camera info is unavailable, so the camera is treated as rear-facing.
            isFacingFront = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
    }

    public int getNumberOfCameras() {
        return numberOfCameras;
    }

    private void updateNumberOfCameras() {
        if (numberOfCameras <= 0) {
            numberOfCameras = getEffectiveNumberOfCameras();
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static int getEffectiveNumberOfCameras() {
        // Below API 9 the count cannot be queried and defaults to 2.
        int numberOfCameras = 2;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (AppConfig.isDebug()) {
                LOG.info("Camera.getNumberOfCameras() : " + Camera.getNumberOfCameras());
                LOG.info("Build.MODEL : " + Build.MODEL);
            }

            numberOfCameras = Camera.getNumberOfCameras();
        }

        return numberOfCameras;
    }

    /**
     * Static, so the status is shared by all instances in step with the static camera field.
     */
    private static volatile CameraStatus cameraStatus = CameraStatus.NOT_OPENED;

    public CameraStatus getCameraStatus() {
        return cameraStatus;
    }

    private void setCameraState(CameraStatus cameraState) {
        cameraStatus = cameraState;
    }

    public void clearPreviewCallback() {
        if (camera != null) {
            try {
                // Failures are ignored so release can continue with releaseInternal.
                camera.setPreviewCallback(null);
            } catch (Exception e) {
                // ignored
            }
        }
    }
}
