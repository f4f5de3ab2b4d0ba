/*
 * Chooses between portrait and forced-landscape layouts for the camera screen; both share one
 * layout resource and differ in the landscape flags and in how they set the requested orientation.
 * getType works out the type once through determine and caches it in a static field, and setType
 * overrides that cache. determine returns FORCE_LANDSCAPE when the force flag is set, or on API
 * level 10 or lower when Build.DEVICE or Build.MODEL starts with a listed prefix; otherwise it
 * returns PORTRAIT. setForceLandscapeFlag only has an effect if it is called before the first
 * getType call.
 */
package com.linecorp.selfiecon.camera.model;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;

import com.linecorp.lineselfie.android.R;

public enum OrientationType {

    /**
     * Portrait orientation
     */
    PORTRAIT() {
        @Override
        public boolean isLandscape() {
            return false;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.selfiecon_camera_activity;
        }

        @Override
        public void setRequestedOrientation(final Activity owner) {
            // The helper is empty, so portrait leaves the activity's requested orientation as it
            // is.
            setFullSensorOrientationWithoutSDKDependency(owner);
        }

        @Override
        public boolean isForceLandscape() {
            return false;
        }

    },

    /**
     * Force landscape orientation
     */
    FORCE_LANDSCAPE() {
        @Override
        public boolean isLandscape() {
            return true;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.selfiecon_camera_activity;
        }

        @Override
        public void setRequestedOrientation(final Activity owner) {
            owner.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        @Override
        public boolean isForceLandscape() {
            return true;
        }
    };

    /**
     * Null means not yet determined; the first getType call fills it in.
     */
    static OrientationType orientationType = null;

    // leaves the requested orientation unchanged
    static void setFullSensorOrientationWithoutSDKDependency(final Activity owner) {
    }

    /**
     * determine the orientation type.
     *
     * @return determined orientation type that is settled
     */
    public static OrientationType getType() {
        if (orientationType == null) {
            orientationType = determine();
        }
        return orientationType;
    }

    /**
     * set orientation type directly (not determined by the device).
     *
     * @param orientationType
     */
    public static void setType(OrientationType orientationType) {
        OrientationType.orientationType = orientationType;
    }

    static boolean forceLandscapeFlag = false;

    /**
     * set force landscape flag(singleton) true means that force landscape will be forced
     *
     * @param newValue
     */
    public static void setForceLandscapeFlag(boolean newValue) {
        forceLandscapeFlag = newValue;
    }

    /**
     * Model and device name prefixes that are forced to landscape orientation.
     */
    static final String[] LANDSCAPE_MODELS = {"GT-S5360", "GT-S5660", "YP-G1", "YP-G70", "GT-S6102", "GT-S5830", "SCH-i569", "SCH-I619", "IM-A710K", "GT-S6802", "GT-S5300", "GT-S6102", "LG-E739", "LG-E730", "GT-P1000", "HTC ChaCha A810e", "GT-B5510", "GT-B7510", "eye1828", "L-07C", "LG-LU", "LG-P500", "SH-12C"};

    static final String[] LANDSCAPE_DEVICES = {"atlas40", "roamer2", "cdma_droid2we"
    };

    /**
     * Starts from FORCE_LANDSCAPE, so the force flag and any exception both produce landscape.
     */
    static OrientationType determine() {
        OrientationType ret = FORCE_LANDSCAPE;
        try {
            if (forceLandscapeFlag == false) {
                // restrict this available code to api level 10
                if (Build.VERSION.SDK_INT <= 10) {
                    // Matches by prefix, with device names checked before models; for example, a
                    // model of "GT-S5830i" matches "GT-S5830".
                    for (String device : LANDSCAPE_DEVICES) {
                        if (Build.DEVICE.startsWith(device)) {
                            return ret;
                        }
                    }
                    for (String model : LANDSCAPE_MODELS) {
                        if (Build.MODEL.startsWith(model)) {
                            return ret;
                        }
                    }
                }
                // Reached only when no prefix matched or the API level is above 10.
                ret = PORTRAIT;
            }

        } catch (Exception e) {
        }
        return ret;
    }

    public abstract boolean isForceLandscape();

    public abstract boolean isLandscape();

    public abstract int getLayoutResId();

    public abstract void setRequestedOrientation(final Activity owner);
}
