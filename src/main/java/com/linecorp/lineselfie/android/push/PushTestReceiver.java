/*
 * Replays a test broadcast as a push. Its extras are copied into a GCM receive intent that starts
 * PushGCMIntentService directly, bypassing the wakeful receiver and its wake lock.
 */
package com.linecorp.lineselfie.android.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushTestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PushUtilities.LOG.info("Test Push Received " + intent);

        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        i.setClass(context, PushGCMIntentService.class);

        Bundle b = intent.getExtras();

        i.putExtras(b);

        context.startService(i);

        setResult(Activity.RESULT_OK, null, null);
    }

}
