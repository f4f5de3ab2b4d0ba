/*
 * Decides whether the installed app is older than the latest release described by AppInfoData, and
 * whether a version has already been seen by the user according to the stored preference. Both
 * checks can rely on one version-name comparison that walks dot-separated parts.
 */
package com.linecorp.lineselfie.android.helper;

import android.content.Context;

import com.linecorp.lineselfie.android.helper.utils.DeviceUtils;
import com.linecorp.lineselfie.android.preference.BasicPreferenceImpl;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;

public class AppUpdateChecker {
	public static boolean checkUpdateNecessary(Context context, AppInfoData appInfo) {
		boolean needUpdateApp = false;
		// A non-empty version code takes priority and is compared as an integer; the version name
		// is used only when the code is absent.
		if (!StringUtils.isEmpty(appInfo.versionCode)) {
			int myVersionCode = DeviceUtils.getAppVersionCode();
			int latestVersionCode = Integer.valueOf(appInfo.versionCode);
			if (myVersionCode < latestVersionCode) {
				needUpdateApp = true;
			}
		} else {
			String appVersion = DeviceUtils.getAppVersionName(context, null);
			String latestVersion = appInfo.version;

			// Without a code, version names are compared part by part, numerically where both parts
			// are digits and as case-insensitive text otherwise.
			int compare = compareVersionNames(appVersion, latestVersion);
			if (compare < 0) {
				needUpdateApp = true;
			}
		}
		return needUpdateApp;
	}

	public static boolean isUserCheckNewVersion(String latestVersionName) {
		BasicPreferenceImpl prefs = BasicPreferenceImpl.instance();
		String userCheckedVersionName = prefs.getLatestVersion();
		// With nothing stored, no version counts as already checked.
		if (userCheckedVersionName == null) {
			return false;
		}
		
		// True when the latest name is not newer than the stored one, for example latest 1.2
		// against stored 1.2 or 1.3.
		int compare = compareVersionNames(latestVersionName, userCheckedVersionName);
		if (compare <= 0) {
			return true;
		}
		return false;
	}

	private static int compareVersionNames(String a, String b) {
		String[] partsA = a.split("\\.");
		String[] partsB = b.split("\\.");
		for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
			String partA = i < partsA.length ? partsA[i] : "";
			String partB = i < partsB.length ? partsB[i] : "";
			int compare;
			// Limiting numeric parts to nine digits keeps parseInt and the subtraction within int
			// range, and 1.10 beats 1.9 numerically. A missing part becomes the empty string,
			// which compares as text, so 1.2 sorts before 1.2.0.
			if (partA.matches("\\d{1,9}") && partB.matches("\\d{1,9}")) {
				compare = Integer.parseInt(partA) - Integer.parseInt(partB);
			} else {
				compare = partA.compareToIgnoreCase(partB);
			}
			if (compare != 0) {
				return compare;
			}
		}
		return 0;
	}
}
