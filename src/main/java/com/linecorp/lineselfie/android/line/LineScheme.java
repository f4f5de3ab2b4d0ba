/*
 * Opens URL-scheme links in another app and checks whether that app, identified by
 * LINE_PACKAGE_NAME, is installed at a version new enough for chat or profile links. Both checks
 * compare the installed version name against a minimum version using a numeric, part-by-part
 * comparison.
 */
package com.linecorp.lineselfie.android.line;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.lineselfie.android.helper.utils.DeviceUtils;

import jp.quatenex.android.commons.lang.LogObject;

public class LineScheme {
    private static final String AVAILABLE_CHAT_VERSION = "3.10.0";
    private static final String AVAILABLE_PROFILE_VERSION = "3.6.6";
    private static final String LINE_PACKAGE_NAME = "jp.quatenex.line.android";
    public static final String PROFILE_URL = "line://nv/profile/";
    public static final String USER_CHAT_URL = "line://nv/chat/";

    final static LogObject LOG = new LogObject("line-selfie");

    /**
     * Sends an ACTION_VIEW intent; if no activity can handle it, the error is only logged.
     */
    public static void startActivity(Activity owner, String requestUrl) {
        try {
            Intent toLine = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
            owner.startActivity(toLine);
        } catch (ActivityNotFoundException e) {
            LOG.warn(e);
        }
    }

    /**
     * True only if the package is installed and its version name is not below
     * AVAILABLE_CHAT_VERSION, comparing dot-separated parts numerically.
     */
    public static boolean isAvaliableLauchWithChat(Context context) {
        return DeviceUtils.isAppInstalled(context, LINE_PACKAGE_NAME)
                && 0 <= compareVersion(DeviceUtils.getAppVersionName(context, LINE_PACKAGE_NAME), AVAILABLE_CHAT_VERSION);
    }

    /**
     * Compares parts numerically, with a missing part counting as 0: "3.10.0" against "3.6.6"
     * gives 3 = 3, then 10 > 6, so it returns a positive value, and "3.10" equals "3.10.0".
     */
    private static int compareVersion(String version, String minimum) {
        String[] v = version.split("\\.");
        String[] m = minimum.split("\\.");
        for (int i = 0; i < Math.max(v.length, m.length); i++) {
            int c = Long.compare(versionPart(v, i), versionPart(m, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        // Keeps only the leading digits of a part, so "12a3" gives 12, while "rc1" and a missing
        // part both give 0.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*$", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }


    /**
     * Same check as the chat variant, using AVAILABLE_PROFILE_VERSION as the minimum.
     */
    public static boolean isAvailableLauchWithProfile(Context context) {
        return DeviceUtils.isAppInstalled(context, LINE_PACKAGE_NAME)
                && 0 <= compareVersion(DeviceUtils.getAppVersionName(context, LINE_PACKAGE_NAME), AVAILABLE_PROFILE_VERSION);
    }

}
