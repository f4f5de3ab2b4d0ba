/*
 * Re-sends any broadcast's extras directly to PushGCMIntentService as a GCM receive intent,
 * skipping PushGCMBroadcastReceiver and its wake lock.
 */
package com.linecorp.selfiecon.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushTestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent rawIntent) {
        PushUtilities.LOG.info("Test Push Received " + rawIntent);

        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.setClass(context, PushGCMIntentService.class);
        intent.putExtras(rawIntent.getExtras());
        context.startService(intent);

        setResult(Activity.RESULT_OK, null, null);
    }
}
