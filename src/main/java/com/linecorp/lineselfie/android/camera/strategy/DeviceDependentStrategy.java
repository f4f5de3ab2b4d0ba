/*
 * Contract for device-specific camera quirks: how to trigger a capture, and whether the camera and
 * the surface view need special release handling. The LOG declared here is also used by
 * implementations.
 */
package com.linecorp.lineselfie.android.camera.strategy;

import com.linecorp.lineselfie.android.camera.controller.CameraController;

import jp.quatenex.android.commons.lang.LogObject;

public interface DeviceDependentStrategy {
    LogObject LOG = new LogObject("DeviceDependentStrategy");

    void takePicture(CameraController controller);

    /**
     * Galaxy Nexus Only now
     */
    boolean needToReleaseCameraInUIThread();

    boolean needToReleaseSurfaceView();

}
