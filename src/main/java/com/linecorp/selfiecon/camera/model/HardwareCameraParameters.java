/*
 * Builds and holds the parameter set for the shared hardware camera
 * (HardwareCameraController.camera, guarded by HardwareCameraController.sync). buildParams reads
 * fresh parameters from the camera, sets JPEG output, records the screen size in
 * PictureSize.screenSize and picks preview and picture sizes through ProperSizeBuilder.
 * updateCameraParams caches a parameter set, derives focus and metering capabilities from it and
 * applies exposure compensation and continuous-picture focus to it. getParameters and
 * getCachedParams throw CameraException until updateCameraParams has stored a non-null set.
 * setParameters writes a set back to the camera on a HandyExecutor thread, passing through flash
 * OFF whenever torch mode is switched on or off.
 */
package com.linecorp.selfiecon.camera.model;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;

import com.linecorp.selfiecon.camera.controller.camerasub.HardwareCameraController;
import com.linecorp.selfiecon.common.exception.CameraException;
import com.linecorp.selfiecon.utils.ScreenSizeHelper;
import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

import java.util.List;
import java.util.Locale;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class HardwareCameraParameters {

    private static final LogObject LOG = new LogObject("CameraParameters");
    /**
     * Starts at 0x0 so getPreviewSize never returns null before buildParams runs.
     */
    private PictureSize previewSize = new PictureSize(0, 0);
    private PictureSize pictureSize;
    private boolean focusAreaSupported = false;
    private boolean meteringAreaSupported = false;
    /**
     * Volatile because setParameters reads flash state on an executor thread while callers replace
     * the cached set.
     */
    private volatile Camera.Parameters cachedParams;
    private volatile String lastFlashMode = Camera.Parameters.FLASH_MODE_OFF;

    /**
     * Returns a modified copy from the camera without caching it or applying it; callers must
     * still pass it to updateCameraParams or setParameters.
     */
    public Camera.Parameters buildParams(final Activity owner) {
        Camera.Parameters params = getParams();
        params.setPictureFormat(ImageFormat.JPEG);
        PictureSize.screenSize = ScreenSizeHelper.getScreenSize(owner);
        previewSize = ProperSizeBuilder.getProperPictureSizeForPreview(params.getSupportedPreviewSizes());
        params.setPreviewSize(previewSize.width, previewSize.height);
        pictureSize = ProperSizeBuilder.getProperPictureSizeForPicture(params.getSupportedPictureSizes());
        params.setPictureSize(pictureSize.width, pictureSize.height);
        return params;
    }

    PictureSize getPreviewSize() {
        return previewSize;
    }


    /*
     * update params for selfie
     */
    public void updateCameraParams(final Camera.Parameters newParams) {
        try {

            // update params
            this.cachedParams = newParams;

            // Capabilities come first; both steps read the set just stored in cachedParams.
            initializeCapabilities();
            updateParamForSelfie();

        } catch (Exception e) {
            // Any failure is only logged, and cachedParams keeps the new set even if the later
            // steps did not run.
            LOG.warn(e);
        }
    }

    static final int METERING_OFFSET = 500;
    static final float TARGET_EXPOSURE = 0.0f;

    /*
     * update selfie specific params
     *
     */
    private void updateParamForSelfie() {

        final Camera.Parameters params = getCachedParams();

        //compute exposure compensation
        int maxExposureComp = params.getMaxExposureCompensation();
        float expCompStep = params.getExposureCompensationStep();
        // The target divided by the step gives the number of steps, capped at the maximum; with
        // the target at 0.0 and a step of 0.5, 0 / 0.5 = 0 and min(0, 2) = 0, so compensation is
        // set to 0.
        int value = Math.min((int) (TARGET_EXPOSURE / expCompStep), maxExposureComp);
        params.setExposureCompensation(value);

        if (AppConfig.isDebug()) {
            LOG.debug(String.format("exposure compensated (max %d, step : %.2f, compensation %d)", maxExposureComp, expCompStep, value));
        }

        // Continuous-picture focus is only requested on Jelly Bean or later, and only when the
        // camera lists it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            List<String> supportedFocusModes = params.getSupportedFocusModes();
            if (supportedFocusModes != null
                    && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                LOG.debug("adjust focusMode mode to " + Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
        }

    }

    boolean isFocusAreaSupported() {
        return focusAreaSupported;
    }

    private void initializeCapabilities() {
        Camera.Parameters params = getCachedParams();
        // Focus areas count as supported only when at least one area is allowed and plain auto
        // focus is listed.
        focusAreaSupported = params.getMaxNumFocusAreas() > 0
                && isSupported(Camera.Parameters.FOCUS_MODE_AUTO, params.getSupportedFocusModes());

        LOG.info(String.format(Locale.getDefault(), "focusAreaSupported = %s, getMaxNumFocusAreas = %d", focusAreaSupported, params.getMaxNumFocusAreas()));
        meteringAreaSupported = (params.getMaxNumMeteringAreas() > 0);
    }

    private static boolean isSupported(String value, List<String> supported) {
        return supported != null && supported.indexOf(value) >= 0;
    }


    /**
     * Reads live parameters under the controller lock, so the read does not overlap a
     * setParametersThreadSafely call.
     */
    Camera.Parameters getParams() throws RuntimeException {
        synchronized (HardwareCameraController.sync) {
            return HardwareCameraController.camera.getParameters();
        }
    }

    public Camera.Parameters getParameters() throws CameraException {
        if (cachedParams == null) {
            throw new CameraException("not initialized");
        }
        return cachedParams;
    }

    public Camera.Parameters getCachedParams() {
        return getParameters();
    }

    void setParameters(final Camera.Parameters params) {
        // Runs asynchronously, so the caller returns before the camera is updated, and the params
        // object is changed inside the task.
        HandyExecutor.execute(new Runnable() {

            @Override
            public void run() {
                final String newFlashMode = params.getFlashMode();
                // When the torch is turned on or off, the set is first applied with flash OFF and
                // then applied again with the requested mode; for example, torch to auto applies
                // OFF and then auto.
                if (newFlashMode != null && !newFlashMode.equals(getLastFlashMode())) {
                    if (Camera.Parameters.FLASH_MODE_TORCH.equals(newFlashMode) || Camera.Parameters.FLASH_MODE_TORCH.equals(getLastFlashMode())) {
                        // reset flashMode to OFF first
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        setParametersThreadSafely(params);
                        // set to original
                        params.setFlashMode(newFlashMode);
                    }
                }
                setParametersThreadSafely(params);
                // Records the mode actually applied, which may be null if the set has no flash
                // mode.
                setLastFlashMode(params.getFlashMode());
            }
        });
    }

    public String getLastFlashMode() {
        return lastFlashMode;
    }

    public void setLastFlashMode(String lastFlashMode) {
        this.lastFlashMode = lastFlashMode;
    }

    private void setParametersThreadSafely(final Camera.Parameters params) {
        synchronized (HardwareCameraController.sync) {
            if (AppConfig.isDebug()) {
                LOG.info("=== setParametersThreadSafely " + params.getFlashMode());
            }
            HardwareCameraController.camera.setParameters(params);
        }
    }

}
