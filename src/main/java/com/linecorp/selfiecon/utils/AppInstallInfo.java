/*
 * Builds a one-line summary of which of six packages are installed, each reported as 1 or 0 under
 * a short key. The result is cached in a static field on the first call, so later calls return
 * that first answer even if installs change afterwards.
 */
package com.linecorp.selfiecon.utils;

import android.content.Context;

import com.linecorp.selfiecon.utils.device.DeviceUtils;

public class AppInstallInfo {

    private static String infoString;

    public static final String APP_ID_B612 = "com.linecorp.b612.android";

    public static String getInstallInfoString(Context context) {
        // Example: with only the second and fourth packages present, the cached string is "ln:0,
        // b6:1, ai:0, fb:1, tw:0, is:0".
        if (infoString == null) {
            int line = DeviceUtils.isAppInstalled(context, "jp.quatenex.line.android") ? 1 : 0;
            int b612 = DeviceUtils.isAppInstalled(context, APP_ID_B612) ? 1 : 0;
            int appbar = DeviceUtils.isAppInstalled(context, SharingUtils.ShareAppType.LINE_CAMERA.packageName) ? 1 : 0;
            int fb = DeviceUtils.isAppInstalled(context, SharingUtils.ShareAppType.FACEBOOK.packageName) ? 1 : 0;
            int twitter = DeviceUtils.isAppInstalled(context, SharingUtils.ShareAppType.TWITTER.packageName) ? 1 : 0;
            int instagram = DeviceUtils.isAppInstalled(context, SharingUtils.ShareAppType.INSTAGRAM.packageName) ? 1 : 0;
            infoString = String.format("ln:%d, b6:%d, ai:%d, fb:%d, tw:%d, is:%d", line, b612, appbar, fb, twitter, instagram);
        }
        return infoString;
    }

}
