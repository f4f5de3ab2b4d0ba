package com.linecorp.selfiecon.camera.strategy;

import com.linecorp.selfiecon.camera.controller.CameraController;

import jp.quatenex.android.commons.lang.LogObject;

public interface DeviceDependentStrategy {

    /**
     * Shared by every implementation, including the static code in the default strategy.
     */
    LogObject LOG = new LogObject("DeviceDependentStrategy");

    /**
     * 디바이스에 의존적으로 사진을 촬영한다.
     */
    public void takePicture(CameraController controller);

    /**
     * UI Thread에서 Camera를 release해야 하는지의 여부를 나타낸다.
     */
    boolean needToReleaseCameraInUIThread();

    /**
     * 현재 기기가 SurfaceView를 반드시 Release해야하는지의 여부를 나타낸다.
     */
    boolean needToReleaseSurfaceView();
}
