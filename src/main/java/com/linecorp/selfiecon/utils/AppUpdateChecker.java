package com.linecorp.selfiecon.utils;

import android.content.Context;

import com.linecorp.selfiecon.line.LineScheme;
import com.linecorp.selfiecon.storage.preference.BasicPreference;
import com.linecorp.selfiecon.utils.device.DeviceUtils;

import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;

public class AppUpdateChecker {
    /**
     * Returns true when the server version is newer. A non-empty versionCode is compared
     * numerically; otherwise the version names are compared part by part, as numbers.
     */
    public static boolean checkUpdateNecessary(Context context, AppInfoData serverAppInfo) {
        boolean necessary = false;
        if (!jp.quatenex.android.commons.lang.StringUtils.isEmpty(serverAppInfo.versionCode)) {
            int currentAppVersionCode = DeviceUtils.getAppVersionCode();
            // Integer.valueOf throws NumberFormatException if versionCode is not a decimal
            // integer.
            int serverAppVersionCode = Integer.valueOf(serverAppInfo.versionCode);
            if (currentAppVersionCode < serverAppVersionCode) {
                necessary = true;
            }
        } else {
            String currentAppVersionName = DeviceUtils.getAppVersionName(context, null);
            String serverAppVersionName = serverAppInfo.version;

            if (LineScheme.compareVersion(currentAppVersionName, serverAppVersionName) < 0) {
                necessary = true;
            }
        }
        return necessary;
    }

    /**
     * True only when a stored version exists and serverLatestVersion is equal to it or lower in
     * version order. A missing stored version gives false.
     */
    public static boolean isUserCheckNewVersion(String serverLatestVersion){
        boolean checked = false;
        String userLatestVersion = BasicPreference.instance().getLatestVersion();
        if(userLatestVersion == null){
            checked = false;
        } else if(LineScheme.compareVersion(serverLatestVersion, userLatestVersion) <= 0){
            //same or previous version
            checked = true;
        }
        return checked;
    }
}
