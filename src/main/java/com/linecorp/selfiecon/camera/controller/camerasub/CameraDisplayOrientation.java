package com.linecorp.selfiecon.camera.controller.camerasub;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Works out the clockwise rotation that makes a camera's preview upright on the owner's display.
 */
public class CameraDisplayOrientation {

    /**
     * Sensor orientation minus the display rotation for the back camera. The front camera is
     * mirrored, so the sum is taken and turned the other way: a front sensor at 270 on a display at
     * rotation 0 gives 90.
     */
    public static int getDisplayOrientation(Activity owner, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int degrees = 0;
        switch (owner.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int result = (info.orientation + degrees) % 360;
            return (360 - result) % 360;
        } else {
            return (info.orientation - degrees + 360) % 360;
        }
    }
}
