/*
 * Default camera behaviour: a picture is taken right away, and the camera need not be released on
 * the UI thread. Whether the SurfaceView must be released is worked out once, when the class
 * loads. determine compares Build.DEVICE and Build.MODEL by prefix against two lists and clears
 * the flag on the first match.
 */
package com.linecorp.selfiecon.camera.strategy;

import android.os.Build;

import com.linecorp.selfiecon.camera.controller.CameraController;

public class DefaultDeviceDependentStrategyImpl implements DeviceDependentStrategy {

    final static String[] NO_NEED_TO_RELEASE_SURFACE_VIEW_MODELS = new String[] {
            "Nexus 7"
    };
    final static String[] NO_NEED_TO_RELEASE_SURFACE_DEVICES = new String[] {
    };

    /**
     * Starts true and is cleared only by determine, so devices matching neither list release the
     * SurfaceView.
     */
    static boolean needToReleaseSurfaceViewFlag = true;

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

            for (String needless : NO_NEED_TO_RELEASE_SURFACE_DEVICES) {
                if (Build.DEVICE.startsWith(needless)) {
                    needToReleaseSurfaceViewFlag = false;
                    return;
                }
            }

            for (String needless : NO_NEED_TO_RELEASE_SURFACE_VIEW_MODELS) {
                if (Build.MODEL.startsWith(needless)) {
                    needToReleaseSurfaceViewFlag = false;
                    return;
                }
            }
        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            // Runs on every path, including an exception, and logs only when the flag stayed true.
            if (needToReleaseSurfaceViewFlag) {
                LOG.warn("==> needToReleaseSurfaceViewFlag " + needToReleaseSurfaceViewFlag);
            }
        }
    }
}
