/*
 * Builds a user-agent string of the form <appId>/<version> (Linux; U; Android <release>;
 * <language>-<country>; <model> Build/<build id>) from app, OS and locale data.
 */
package com.linecorp.lineselfie.android.resource.net;

import android.content.Context;
import android.os.Build;

import com.linecorp.lineselfie.android.helper.utils.DeviceUtils;
import com.linecorp.lineselfie.android.resource.model.CustomLocale;

import java.util.Locale;

public class UserAgentBuilder {
	
	public static String buildCustomUserAgent(final Context context) {
		final String appId = "androidapp.lineselfie";
		final String appVer = DeviceUtils.getAppVersionName(context, null);
		final String osVer = Build.VERSION.RELEASE;
		final Locale locale = CustomLocale.getDefaultLocale();
		final String deviceName = Build.MODEL;
		final String buildId = Build.ID;
		
		StringBuilder sb = new StringBuilder(128);
		sb.append(appId).append('/').append(appVer);
		sb.append(" (Linux; U; ").append("Android");
		sb.append(' ').append(osVer);
		// A locale with no country leaves a trailing dash, as in en-.
		sb.append("; ").append(locale.getLanguage()).append('-').append(locale.getCountry());
		sb.append("; ").append(deviceName).append(" Build/").append(buildId);
		sb.append(')');
		return sb.toString();
	}
}
