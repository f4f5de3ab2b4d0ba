/*
 * Strategy chosen for one device model. It delays the capture by FOCUS_DELAY milliseconds and
 * reports that both the camera (on the UI thread) and the surface view must be released.
 */
package com.linecorp.lineselfie.android.camera.strategy;

import android.os.Handler;

import com.linecorp.lineselfie.android.camera.controller.CameraController;

public class GalaxyNexusDependentStrategyImpl implements DeviceDependentStrategy {
    private static final int FOCUS_DELAY = 300;

    @Override
    public void takePicture(final CameraController controller) {
        // new Handler() binds to the calling thread's Looper, so takePicture must be called from a
        // thread that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                controller.takePictureOnly();
            }
        }, FOCUS_DELAY);
    }

    @Override
    public boolean needToReleaseCameraInUIThread() {
        return true;
    }

    @Override
    public boolean needToReleaseSurfaceView() {
        return true;
    }
}
