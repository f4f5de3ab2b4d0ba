/*
 * Chooses between a portrait layout and a forced landscape layout for the selfie camera screen,
 * and tells the Activity which orientation to request. getType lazily caches the choice in a
 * static field from determine(), which forces landscape for a listed set of older devices or when
 * the force flag is set. setType and updateTypeByConfiguration replace the cached value, so
 * setting the flag after the first getType call does not change the cached value.
 */
package com.linecorp.lineselfie.android.camera.model;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;

import com.linecorp.lineselfie.android.R;

public enum OrientationType {
	PORTRAIT {
		@Override
		public boolean isLandscape() {
			return false;
		}

		@Override
		public int getLayoutResId() {
			return R.layout.selfie_camera_layout;
		}

		@Override
		public void setRequestedOrientation(Activity owner) {
			setFullSensorOrientationWithoutSDKDependency(owner);
		}

		@Override
		public boolean isForceLandscape() {
			return false;
		}

	},
	FORCE_LANDSCAPE {
		
		@Override
		public boolean isLandscape() {
			return true;
		}

		@Override
		public int getLayoutResId() {
			return R.layout.selfie_camera_layout_land;
		}

		@Override
		public void setRequestedOrientation(Activity owner) {
			owner.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		@Override
		public boolean isForceLandscape() {
			return true;
		}

	};

	static void setFullSensorOrientationWithoutSDKDependency(Activity owner) {
	}

	static OrientationType orientationType = null;

	/**
	 * Compared with startsWith against Build.MODEL, so each entry acts as a prefix; this list is
	 * consulted only on SDK 10 or lower.
	 */
	static final String[] LANDSCAPE_MODELS = { "GT-S5360", "GT-S5660", "YP-G1", "YP-G70", "GT-S6102", "GT-S5830",
			"SCH-i569", "SCH-I619", "IM-A710K", "GT-S6802", "GT-S5300", "GT-S6102", "LG-E739", "LG-E730", "GT-P1000",
			"HTC ChaCha A810e", "GT-B5510", "GT-B7510", "eye1828", "L-07C", "LG-LU", "LG-P500", "SH-12C" };

	final static String[] LANDSCAPE_DEVICES = { "atlas40", "roamer2", "cdma_droid2we" };

	public abstract boolean isLandscape();

	public abstract boolean isForceLandscape();

	public abstract int getLayoutResId();

	public static void updateTypeByConfiguration(Configuration config) {
		orientationType = getType();
		// FORCE_LANDSCAPE is kept; any other value becomes PORTRAIT whatever config.orientation
		// reports.
		if (orientationType != FORCE_LANDSCAPE) {
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				orientationType = PORTRAIT;
			} else {
				orientationType = PORTRAIT;
			}
		}
	}

	public static OrientationType getType() {
		if (orientationType == null) {
			orientationType = determine();
		}

		return orientationType;
	}

	public static void setType(OrientationType orientationType) {
		OrientationType.orientationType = orientationType;
	}

	public abstract void setRequestedOrientation(Activity owner);

	/**
	 * Read only by determine(), so it matters only while no type is cached.
	 */
	static boolean forceLandscapeFlag = false;

	public static void setForceLandscapeFlag(boolean forceLandscapeFlag) {
		OrientationType.forceLandscapeFlag = forceLandscapeFlag;
	}

	static OrientationType determine() {
		// Starts as FORCE_LANDSCAPE so an exception before the final assignment leaves landscape
		// as the answer; only reaching the end of the try yields PORTRAIT.
		OrientationType result = FORCE_LANDSCAPE;
		//
		// determine by model
		//
		try {
			if (forceLandscapeFlag) {
				return result;
			}
			if (Build.VERSION.SDK_INT <= 10) {
				for (String DEVICE : LANDSCAPE_DEVICES) {
					if (Build.DEVICE.startsWith(DEVICE)) {
						return result;
					}
				}

				for (String model : LANDSCAPE_MODELS) {
					if (Build.MODEL.startsWith(model)) {
						return result;
					}
				}
			}
			//
			// end find model
			//
			result = PORTRAIT;
		} catch (Exception e) {
		}
		return result;
	}

}
