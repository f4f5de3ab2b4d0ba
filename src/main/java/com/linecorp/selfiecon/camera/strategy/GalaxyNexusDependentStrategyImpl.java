/*
 * Galaxy Nexus behaviour: the shot is posted 300 ms later through a Handler. Both the camera and
 * the SurfaceView always need releasing, the camera on the UI thread.
 */
package com.linecorp.selfiecon.camera.strategy;

import android.os.Handler;

import com.linecorp.selfiecon.camera.controller.CameraController;

public class GalaxyNexusDependentStrategyImpl implements DeviceDependentStrategy {

    private final static int FOCUS_DELAY = 300;

    @Override
    public void takePicture(final CameraController controller) {
        // focus 완료후 약간의 딜레이를 가지고 takePicture가 필요함 
        Handler h = new Handler();
        // new Handler() binds to the calling thread's Looper, so takePicture must run on a thread
        // that has one.
        h.postDelayed(new Runnable() {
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
