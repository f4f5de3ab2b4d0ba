/*
 * Holds the camera screen's state and answers capability questions by combining three sources.
 * HardwareCameraController supplies status, camera count and facing; CameraParameters supplies the
 * cached Camera.Parameters and the preview size; CameraPreference supplies stored user choices.
 * Flash handling reads supported modes from the cached parameters, orders them, and falls back
 * from the stored choice when it is unsupported; setting a mode only goes through while the
 * preview is ready. Confirm-screen, timer and preview size are written to a Bundle in
 * onSaveInstanceState and read back by onRestoreInstanceState and restorePreviewSize.
 */
package com.linecorp.lineselfie.android.camera.model;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;

import com.linecorp.lineselfie.android.camera.controller.CameraDisplayOrientation;
import com.linecorp.lineselfie.android.camera.controller.HardwareCameraController;
import com.linecorp.lineselfie.android.preference.CameraPreference;
import com.linecorp.lineselfie.android.preference.CameraPreferenceAsyncImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class CameraModel {

    public static final int INVALID_CAMERA_ID = -1;

    private static final String KEY_PREVIEW_SIZE = "previewSize";
    private static final String KEY_CONFIRM_SCREEN = "confirmScreen";
    private static final String KEY_TIMER_TYPE = "timertype";

    private static final LogObject LOG = new LogObject("CameraModel");

    private CameraParameters parameters;
    private CameraPreference cameraPreference;
    private HardwareCameraController hardwareController;

    private Activity owner;

    /**
     * Shared by all instances; it starts as INVALID_CAMERA_ID and getNumberOfCameras returns it as
     * is.
     */
    private volatile static int numberOfCameras = INVALID_CAMERA_ID;
    private OrientationType orientationType = OrientationType.PORTRAIT;

    private boolean closable = true;
    private boolean confirmScreen = false;
    private TimerType timerType = TimerType.SEC_OFF;

    private boolean focusAreaSupported = false;

    // @formatter:off
    static final String[] FRONT_CAMERA_REVERSED_MODELS = {
        "eye 2828"
    };

    /**
     * Build.DEVICE values matched by isFrontCameraReversed, ignoring case.
     */
    static final String[] FRONT_CAMERA_REVERSED_DEVICES = {
        "SH12C"
        ,"SHI12"
        ,"imx51_bbg"
    };
    // @formatter:on

    public CameraModel(Activity owner, HardwareCameraController hardwareController, CameraParameters cameraParams) {
        this.owner = owner;
        this.hardwareController = hardwareController;
        this.parameters = cameraParams;
        this.cameraPreference = CameraPreferenceAsyncImpl.instance();
    }

    public void setSeenEmotionGuide(boolean seen) {
        this.cameraPreference.setSeenEmotionGuide(seen);
    }

    public boolean getSeenEmotionGuide() {
        return this.cameraPreference.getSeenEmotionGuide();
    }

    public void setIsConfirmScreen(boolean bool) {
        this.confirmScreen = bool;
    }

    public boolean isConfirmScreen() {
        return this.confirmScreen;
    }

    public boolean isReadyToPreview() {
        return this.hardwareController.getCameraStatus().equals(HardwareCameraController.CameraStatus.PREVIEW_READY);
    }

    public void setFlashType(FlashType type) {
        // Outside PREVIEW_READY, or when the camera does not list the mode, the request is dropped
        // without error; the change itself reaches the camera asynchronously through
        // CameraParameters.setParameters.
        if (isReadyToPreview()) {
            Camera.Parameters params = this.parameters.getParameters();
            List<String> supported = params.getSupportedFlashModes();
            if (supported != null && supported.contains(type.paramName)) {
                params.setFlashMode(type.paramName);
                this.parameters.setParameters(params);
            }
        }
    }

    public boolean canSwitchCamera() {
        // Switching needs the multi-camera API from Gingerbread onward and more than one camera.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && this.hardwareController.getNumberOfCameras() > 1;
    }

    public int getDisplayOrientation() {
        // Forced landscape always yields 0 degrees; otherwise the rotation comes from the activity
        // and the current camera id.
        return this.orientationType.isForceLandscape() ? 0 : CameraDisplayOrientation.getDisplayOrientation(this.owner,
                this.hardwareController.getCurCameraId(), HardwareCameraController.camera);
    }

    public boolean isFacingFront() {
        return this.hardwareController.isFacingFront();
    }

    public static int getNumberOfCameras() {
        return CameraModel.numberOfCameras;
    }

    public void setClosable(boolean closable) {
        this.closable = closable;
    }

    public boolean isClosable() {
        return this.closable;
    }

    public void setTimerType(TimerType timerType) {
        this.timerType = timerType;
    }

    public TimerType getTimerType() {
        return this.timerType;
    }

    public boolean canAutoFocus() {
        boolean result = false;

        try {
            // getCachedParams throws before parameters are cached, and a null focus-mode list
            // fails in the loop; both end in the catch and give false.
            List<String> focusModeList = this.parameters.getCachedParams().getSupportedFocusModes();
            if (AppConfig.isDebug())
                LOG.debug("focusModeList " + focusModeList);

            for (String mode : focusModeList) {
                if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode))
                    return true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public boolean isFrontCameraReversed() {
        boolean result = false;

        // Only the front camera can be reversed. Build.DEVICE is checked against the device list
        // first, then Build.MODEL against FRONT_CAMERA_REVERSED_MODELS, both ignoring case.
        if (isFacingFront()) {

            for (String device : FRONT_CAMERA_REVERSED_DEVICES) {
                if (device.equalsIgnoreCase(Build.DEVICE)) {
                    return true;
                }
            }

            for (String model : FRONT_CAMERA_REVERSED_MODELS) {
                if (model.equalsIgnoreCase(Build.MODEL)) {
                    return true;
                }
            }

        }

        return result;
    }

    public PictureSize getCurrentPictureSize() {
        return this.parameters.getCurrentPictureSize();
    }

    public boolean isFocusAreaSupported() {
        return this.focusAreaSupported;
    }

    public PictureSize getPreviewSize() {
        return this.parameters.getPreviewSize();
    }

    public void setPreviewSize(PictureSize previewSize) {
        this.parameters.setPreviewSize(previewSize);
    }

    public void restorePreviewSize(Bundle savedInstanceState) {
        // When the Bundle lacks the key, null is passed on as the preview size.
        setPreviewSize((PictureSize) savedInstanceState.getSerializable(KEY_PREVIEW_SIZE));
    }

    /**
     * @return true if at least two flash types are supported
     */
    public boolean isFlashSupported() {
        // A device reporting a single mode, such as only off, counts as having no flash choice.
        return getOrderedSupportedFlashTypes().size() >= 2;
    }

    public ArrayList<FlashType> getOrderedSupportedFlashTypes() {
        ArrayList<FlashType> supportedFlashList = new ArrayList<FlashType>();
        Camera.Parameters param;
        List<String> paramList;

        try {
            // Before parameters are cached this throws; the warning is logged and an empty list is
            // returned.
            param = this.parameters.getCachedParams();
        } catch (Exception e) {
            LOG.warn(e);
            return supportedFlashList;
        }

        paramList = param.getSupportedFlashModes();

        if (paramList != null) {
            for (FlashType flashType : FlashType.values()) {
                if (paramList.contains(flashType.paramName))
                    supportedFlashList.add(flashType);
            }

            // Sorted by enum declaration order, giving AUTO, ON, OFF, TORCH for whatever subset is
            // present.
            Collections.sort(supportedFlashList);
        }

        return supportedFlashList;
    }

    /**
     * @return the last selected flash type if supported, otherwise AUTO, OFF or the first supported type
     */
    public FlashType getVaildLastSelectedFlashType() {
        ArrayList<FlashType> orderedSupportedFlashList = getOrderedSupportedFlashTypes();
        FlashType lastSelected = this.cameraPreference.getFlashType();

        // Example: the stored choice is AUTO but only ON and OFF are supported, so OFF is
        // returned. If neither AUTO nor OFF is present, the first type in enum order is taken; an
        // empty list makes get(0) throw IndexOutOfBoundsException.
        if (!orderedSupportedFlashList.contains(lastSelected)) {

            if (orderedSupportedFlashList.contains(FlashType.AUTO))
                lastSelected = FlashType.AUTO;
            else if (orderedSupportedFlashList.contains(FlashType.OFF))
                lastSelected = FlashType.OFF;
            else
                lastSelected = orderedSupportedFlashList.get(0);
        }

        return lastSelected;
    }

    public void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean(KEY_CONFIRM_SCREEN, this.confirmScreen);
        outState.putSerializable(KEY_TIMER_TYPE, this.timerType);
        // The preview size is saved here but restored separately through restorePreviewSize.
        outState.putSerializable(KEY_PREVIEW_SIZE, this.parameters.getPreviewSize());
    }

    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        this.confirmScreen = savedInstanceState.getBoolean(KEY_CONFIRM_SCREEN);
        // A Bundle without these keys yields false and null, so this expects one written by
        // onSaveInstanceState.
        this.timerType = (TimerType) savedInstanceState.getSerializable(KEY_TIMER_TYPE);
    }
}
