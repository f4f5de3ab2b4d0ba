/*
 * Opens the LINE app through its URL schemes and decides whether the installed app is new enough
 * for the profile and chat links. It compares the installed version name against fixed minimums
 * with a numeric part-by-part comparison.
 */
package com.linecorp.selfiecon.line;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.selfiecon.utils.device.DeviceUtils;

import jp.quatenex.android.commons.lang.LogObject;

public class LineScheme {
    public static final String LINE_PACKAGE_NAME = "jp.quatenex.line.android";

    public static final String PROFILE_URL = "line://nv/profile/";

    public static final String USER_CHAT_URL = "line://nv/chat/";

    private static final String AVAILABLE_PROFILE_VERSION = "3.6.6";

    private static final String AVAILABLE_CHAT_VERSION = "3.10.0";

    static final LogObject LOG = new LogObject("ycon");

    /**
     * A missing handler for the URI is only logged, so the caller gets no sign that nothing
     * opened.
     */
    public static void startActivity(Activity owner, String uriString) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            owner.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LOG.warn(e);
        }
    }

    /**
     * True only when the package is installed and its version compares at or above 3.10.0.
     */
    public static boolean isAvaliableLauchWithChat(Context context) {
        boolean available = false;
        if (DeviceUtils.isAppInstalled(context, LINE_PACKAGE_NAME)) {
            String version = DeviceUtils.getAppVersionName(context, LINE_PACKAGE_NAME);
            if (compareVersion(version, AVAILABLE_CHAT_VERSION) >= 0) {
                available = true;
            }
        }
        return available;
    }

    /**
     * Same check as the chat variant, against the lower minimum 3.6.6.
     */
    public static boolean isAvailableLauchWithProfile(Context context) {
        boolean available = false;
        if (DeviceUtils.isAppInstalled(context, LINE_PACKAGE_NAME)) {
            String version = DeviceUtils.getAppVersionName(context, LINE_PACKAGE_NAME);
            if (compareVersion(version, AVAILABLE_PROFILE_VERSION) >= 0) {
                available = true;
            }
        }
        return available;
    }

    // Compares dotted version names part by part as numbers, so that "3.10.0" is newer than "3.6.6".
    public static int compareVersion(String version, String target) {
        // split takes a regex, hence the escaped dot. "3.6" against "3.6.6" compares 0 with 6 at
        // the third part and returns -1; "3.10.0" against "3.6.6" returns 1 at the second part.
        String[] parts = version.split("\\.");
        String[] targetParts = target.split("\\.");
        int length = Math.max(parts.length, targetParts.length);
        for (int i = 0; i < length; i++) {
            int part = parseVersionPart(parts, i);
            int targetPart = parseVersionPart(targetParts, i);
            if (part != targetPart) {
                return part < targetPart ? -1 : 1;
            }
        }
        return 0;
    }

    // Reads the leading digits of a version part; missing or non-numeric parts count as 0.
    private static int parseVersionPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String part = parts[index];
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(part.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
