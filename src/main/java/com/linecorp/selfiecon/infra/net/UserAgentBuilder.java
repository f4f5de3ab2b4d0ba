/*
 * Builds a User-Agent string from a fixed app id, the app version name, the Android release, the
 * default locale, the SIM country code, the device model and the build id.
 */
package com.linecorp.selfiecon.infra.net;

import android.content.Context;
import android.os.Build;

import com.linecorp.selfiecon.infra.model.CustomLocale;
import com.linecorp.selfiecon.utils.device.DeviceUtils;
import com.linecorp.selfiecon.utils.device.SimInfo;

import java.util.Locale;

public class UserAgentBuilder {
    public static String buildCustomUserAgent(Context context) {
        final String appId = "androidapp.lineselfie";
        final String appVer = DeviceUtils.getAppVersionName(context, null);
        final String osVer = Build.VERSION.RELEASE;
        final Locale locale = CustomLocale.getDefaultLocale();
        final String deviceName = Build.MODEL;
        final String buildId = Build.ID;
        final String occ = SimInfo.getSimCountryIso();

        // With app version 1.0.0, Android 4.4.2, locale ja_JP, SIM country jp, model M1 and build
        // B1, the result is androidapp.lineselfie/1.0.0 (Linux; U; Android 4.4.2; ja-JP; occ-jp;
        // M1 Build/B1).
        StringBuilder sb = new StringBuilder(128);
        // appId/appVer (Linux; U; Android osVer; language-contry; occ-ccc;
        // deviceName Build/build.id)'
        // example) "LINE/31.42 (Linux; U; Android 2.1-update1; ko-kr;
        // occ-kor; SHV-E100S Build/ECLAIR))';
        sb.append(appId).append('/').append(appVer);
        sb.append(" (Linux; U; ").append("Android").append(' ').append(osVer);
        // An empty country still keeps the hyphen, giving for example "ja-".
        sb.append("; ").append(locale.getLanguage()).append('-').append(locale.getCountry());
        sb.append("; ").append("occ").append('-').append(occ);
        sb.append("; ").append(deviceName).append(" Build/").append(buildId);
        sb.append(')');
        return sb.toString();
    }
}
