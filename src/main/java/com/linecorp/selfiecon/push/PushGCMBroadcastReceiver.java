package com.linecorp.selfiecon.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.linecorp.selfiecon.storage.preference.DebugModePreference;
import com.linecorp.selfiecon.utils.CustomToastHelper;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

/** 
 * It receives C2DM message and distribute them to IntentService class
 */
public class PushGCMBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final LogObject LOG = PushUtilities.LOG;

    @Override
    public void onReceive(Context context, Intent intent) {

        LOG.debug("GcmBroadcastReceiver.onReceive = " + intent);

        if (AppConfig.isDebug()) {
            if (DebugModePreference.instance().isShowPushInfo()) {
                CustomToastHelper.showCheckToast("GcmBroadcastReceiver.onReceive = " + intent);
            }
        }

        // Explicitly specify that PushGCMIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), PushGCMIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }

}
