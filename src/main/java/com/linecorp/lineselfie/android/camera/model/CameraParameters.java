/*
 * Builds, caches and applies the camera's Camera.Parameters. buildParams reads live parameters
 * under HardwareCameraController.sync, picks preview and picture sizes through ProperSizeBuilder,
 * and returns the parameters to the caller. updateCameraParams then stores a Parameters object as
 * the cache, derives focus and metering support from it, and adjusts it for self-portraits;
 * getParameters and getCachedParams throw CameraException until that cache exists. setParameters
 * pushes changes on a HandyExecutor task, only while the model reports PREVIEW_READY, so
 * setCameraModel must be called first.
 */
package com.linecorp.lineselfie.android.camera.model;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;

import com.linecorp.selfiecon.camera.controller.camerasub.HardwareCameraController;
import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.model.PictureSize;
import com.linecorp.selfiecon.camera.model.ProperSizeBuilder;
import com.linecorp.selfiecon.common.exception.CameraException;
import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;
import com.linecorp.selfiecon.utils.ScreenSizeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class CameraParameters {

    private static final LogObject LOG = new LogObject("CameraParameters");

    private PictureSize previewSize = new PictureSize(0, 0);
    private PictureSize pictureSize;
    private volatile Camera.Parameters cachedParams;

    private CameraModel model;

    private boolean focusAreaSupported = false;
    private boolean meteringAreaSupported = false;

    /**
     * volatile because it is written inside the HandyExecutor task and read by callers on other
     * threads.
     */
    private volatile String lastFlashMode = Camera.Parameters.FLASH_MODE_OFF;

    public void setCameraModel(CameraModel model) {
        this.model = model;
    }

    public Camera.Parameters buildParams(Activity owner) {
        Camera.Parameters params = getParams();

        params.setPictureFormat(PixelFormat.JPEG);

        PictureSize.screenSize = ScreenSizeHelper.getScreenSize(owner);

        this.previewSize = ProperSizeBuilder.getProperPictureSizeForPreview(params.getSupportedPreviewSizes());
        params.setPreviewSize(this.previewSize.width, this.previewSize.height);

        this.pictureSize = ProperSizeBuilder.getProperPictureSizeForPicture(params.getSupportedPictureSizes());
        params.setPictureSize(this.pictureSize.width, this.pictureSize.height);

        return params;
    }

    PictureSize getPreviewSize() {
        return this.previewSize;
    }

    public void updateCameraParams(Camera.Parameters params) {
        this.cachedParams = params;

        // Capabilities are read first because updateParamForSelfie checks meteringAreaSupported.
        initializeCapabilities();
        updateParamForSelfie();
    }

    static final int METERING_OFFSET = 500;
    static final float TARGET_EXPOSURE = 0.0f;

    private void updateParamForSelfie() {
        // Changes only the cached object; nothing in this method sends it to the camera.
        Camera.Parameters params = getCachedParams();

        int max = params.getMaxExposureCompensation();
        float step = params.getExposureCompensationStep();
        // With TARGET_EXPOSURE at 0 the quotient is 0 for any non-zero step, so compensation is 0
        // unless max is negative. A step of 0 gives NaN, which the int cast turns into 0.
        int compensation = Math.min((int) (TARGET_EXPOSURE / step), max);

        params.setExposureCompensation(compensation);
        if (AppConfig.isDebug()) {
            LOG.debug(String.format("exposure compensated (max %d, step : %.2f, compensation %d)", max, step, compensation));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            List<String> sceneModeList = params.getSupportedSceneModes();
            if (sceneModeList != null && sceneModeList.contains(Camera.Parameters.SCENE_MODE_PORTRAIT)) {
                params.setSceneMode(Camera.Parameters.SCENE_MODE_PORTRAIT);
                LOG.debug("adjust scene mode to portrait");
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (meteringAreaSupported) {
                List<Camera.Area> areas = new ArrayList<Camera.Area>();
                // Camera.Area coordinates run from -1000 to 1000 across the frame, so plus or
                // minus 500 covers the centre half of each axis; the single area has weight 1.
                areas.add(new Camera.Area(new Rect(-METERING_OFFSET, -METERING_OFFSET, METERING_OFFSET, METERING_OFFSET), 1));
                params.setMeteringAreas(areas);
                LOG.debug("adjust metering area");
            }
        }
    }

    boolean isFocusAreaSupported() {
        return this.focusAreaSupported;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void initializeCapabilities() {
        // Below Ice Cream Sandwich both flags keep their false defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Camera.Parameters params = getCachedParams();

            // Touch focus needs at least one focus area and auto focus among the supported modes.
            this.focusAreaSupported = params.getMaxNumFocusAreas() > 0 && isSupported(Camera.Parameters.FOCUS_MODE_AUTO, params.getSupportedFocusModes());
            LOG.info(String.format(Locale.getDefault(), "focusAreaSupported = %s, getMaxNumFocusAreas = %d", this.focusAreaSupported, params.getMaxNumFocusAreas()));

            this.meteringAreaSupported = params.getMaxNumMeteringAreas() > 0;
        }
    }

    private static boolean isSupported(String value, List<String> supported) {
        // A null list counts as unsupported.
        return supported == null ? false : supported.indexOf(value) >= 0;
    }

    PictureSize getCurrentPictureSize() {
        return this.pictureSize;
    }

    Camera.Parameters getParams() throws RuntimeException {
        // Locks the same monitor as setParametersThreadSafely, so reads and writes to the camera
        // never overlap.
        synchronized (HardwareCameraController.sync) {
            return HardwareCameraController.camera.getParameters();
        }
    }

    public Camera.Parameters getParameters() throws CameraException {

        if (this.cachedParams == null)
            throw new CameraException("not initialized");

        return this.cachedParams;
    }

    public Camera.Parameters getCachedParams() {
        return getParameters();
    }

    void setParameters(final Camera.Parameters params) {
        // The whole update, including any extra off step, runs inside one task, so the two writes
        // for a torch change happen in order.
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String newFlashMode = params.getFlashMode();

                // switching to or from torch goes through off first
                if (newFlashMode != null && !newFlashMode.equals(getLastFlashMode())) {
                    // Example: last mode torch and new mode auto sends off, then auto. Last off
                    // and new on takes a single write, since neither side is torch.
                    if (Camera.Parameters.FLASH_MODE_TORCH.equals(newFlashMode) || Camera.Parameters.FLASH_MODE_TORCH.equals(getLastFlashMode())) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        setParametersThreadSafely(params);
                        params.setFlashMode(newFlashMode);
                    }
                }
                setParametersThreadSafely(params);
                // The mode read back from params becomes the baseline for the next call's torch
                // check.
                setLastFlashMode(params.getFlashMode());
            }
        });
    }

    public String getLastFlashMode() {
        return this.lastFlashMode;
    }

    public void setLastFlashMode(String lastFlashMode) {
        this.lastFlashMode = lastFlashMode;
    }

    private void setParametersThreadSafely(Camera.Parameters params) {
        synchronized (HardwareCameraController.sync) {
            // Writes are skipped outside PREVIEW_READY, and the camera reference is only touched
            // while holding sync.
            if (this.model.isReadyToPreview()) {
                if (AppConfig.isDebug()) {
                    LOG.info("=== setParametersThreadSafely " + params.getFlashMode());
                }
                HardwareCameraController.camera.setParameters(params);
            }
        }
    }

    public void setPreviewSize(PictureSize previewSize) {
        this.previewSize = previewSize;
    }
}
