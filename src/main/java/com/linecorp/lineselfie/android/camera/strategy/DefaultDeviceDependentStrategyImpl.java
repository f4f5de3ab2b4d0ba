/*
 * Camera behaviour for devices without a special strategy. It takes the picture immediately and
 * never asks for the camera to be released on the UI thread. Whether the surface view must be
 * released is decided once, when the class loads, by determine() running from the static
 * initializer. The result is stored in a static flag, so every instance reports the same value.
 */
package com.linecorp.lineselfie.android.camera.strategy;

import android.os.Build;

import com.linecorp.lineselfie.android.camera.controller.CameraController;

public class DefaultDeviceDependentStrategyImpl implements DeviceDependentStrategy {
    static final String[] NO_NEED_TO_RELEASE_SURFACE_VIEW_MODELS = new String[]{
            "Nexus 7"
    };
    static final String[] NO_NEED_TO_RELEASE_SURFACE_DEVICES = new String[]{
    };

    /**
     * Starts as true; determine only ever clears it, and only when a device or model prefix
     * matches.
     */
    static boolean needToReleaseSurfaceViewFlag = true;

    public DefaultDeviceDependentStrategyImpl() {
    }

    static {
        determine();
    }

    @Override
    public void takePicture(CameraController controller) {        
        controller.takePictureOnly();
    }

    @Override
    public boolean needToReleaseCameraInUIThread() {
        return false;
    }

    @Override
    public boolean needToReleaseSurfaceView() {
        return needToReleaseSurfaceViewFlag;
    }

    static void determine() {
        try {
            for(String device: NO_NEED_TO_RELEASE_SURFACE_DEVICES) {
                // Matching is by prefix: any Build.DEVICE that begins with a listed entry counts.
                // This list is empty, so this loop never matches.
                if(Build.DEVICE.startsWith(device)) {
                    needToReleaseSurfaceViewFlag = false;
                    return;
                }
            }

            for(String model: NO_NEED_TO_RELEASE_SURFACE_VIEW_MODELS) {
                // With the single entry shown, any model string that starts with "Nexus 7" clears
                // the flag.
                if(Build.MODEL.startsWith(model)) {
                    needToReleaseSurfaceViewFlag = false;
                    return;
                }
            }

        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            // Runs on every path, including the early returns, but logs only when the flag is
            // still true.
            if(needToReleaseSurfaceViewFlag) {
                LOG.warn("==> needToReleaseSurfaceViewFlag " + needToReleaseSurfaceViewFlag);
            }

        }
    }
}
