/*
 * Initializes NeloLog only if it is not already initialized. A HandyAsyncTaskEx command first
 * collects the project id, app version name and SNO into its own fields, and its onResult then
 * passes those fields to NeloLog.init. Developer versions switch to the beta project id and cut
 * the "-BETA" or "-STAGE" suffix off the version name.
 */
package com.linecorp.selfiecon.infra.line;

import android.app.Activity;

import com.linecorp.selfiecon.SelfieApplication;
import com.linecorp.selfiecon.push.SNOUtil;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;
import com.linecorp.selfiecon.utils.device.DeviceUtils;
import com.nhncorp.nelo2.android.NeloLog;

public class NeloHelper {

    public static void init(final Activity owner) {
        if (NeloLog.isInit()) {
            return;
        }

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            String sno;
            String projectAppId;
            String appVersionName;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                projectAppId = "NELO_PROJECT_ID_REAL";
                appVersionName = DeviceUtils.getAppVersionName(owner, null);
                sno = SNOUtil.getSNO();

                if (SelfieApplication.isDeveloperVersion(owner)) {
                    projectAppId = "NELO_PROJECT_ID_BETA";
                    // Cuts at the first match, e.g. "1.2.0-BETA-3" gives index 5 and becomes
                    // "1.2.0"; a suffix at index 0 is left in place.
                    int index = appVersionName.indexOf("-BETA");
                    if (index > 0) {
                        appVersionName = appVersionName.substring(0, index);
                    }

                    // Checked after "-BETA", so "1.2.0-STAGE" also becomes "1.2.0".
                    index = appVersionName.indexOf("-STAGE");
                    if (index > 0) {
                        appVersionName = appVersionName.substring(0, index);
                    }
                }

                return true;
            }

            @Override
            public void onResult(boolean isOk, Exception e) {
                NeloLog.init(owner.getApplication(), "collector.example", 10006, projectAppId, appVersionName, sno);
            }
        }).execute();
    }
}
