/*
 * Finds the front camera's id by scanning each camera's CameraInfo once and caching the result
 * statically, guessing an id when the scan cannot separate front from back.
 */
package com.linecorp.lineselfie.android.camera.model;

import android.hardware.Camera;

import java.util.HashMap;

import jp.quatenex.android.commons.lang.LogObject;

public class FrontCameraIdGetter {
	private static final LogObject LOG = new LogObject("FrontCameraIdMap");

	private static Integer frontCameraId;
	private static HashMap<Boolean, Integer> facingFrontFlagAndCameraIdMap = new HashMap<Boolean, Integer>();

	public static int getFrontCameraId() {
		if (frontCameraId == null) {
			init();
		}
		return frontCameraId;
	}

	private static void init() {

		int numberOfCameras = 0;
		try {
			numberOfCameras = Camera.getNumberOfCameras();
			for (int idx = 0; idx < numberOfCameras; idx++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(idx, info);
				boolean FRONT_CAM = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
				facingFrontFlagAndCameraIdMap.put(FRONT_CAM, idx);

				if (FRONT_CAM) {
					frontCameraId = idx;
					
				}
			}
		} catch (Exception e) {
			LOG.warn(e);
		}
		
		
		
		// The map is keyed by the facing flag, so one or zero entries means no front/back pair was
		// seen: one back camera gives CAMERA_FACING_BACK (0), and two cameras both reporting back
		// give CAMERA_FACING_FRONT (1), used as a camera index.
		if ( facingFrontFlagAndCameraIdMap.size() <= 1 ) {//사이즈가 1이다. 즉 전면인지 후면인지 알수 없다.
			frontCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
			{ //Camera.getNumberOfCamera()로 카메라 갯수를 알수 있다. 따라서..
				if ( numberOfCameras >= 2 ) {
					frontCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
				}
			}
		}
		
	}

}
