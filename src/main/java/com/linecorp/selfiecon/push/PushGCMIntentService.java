/*
 * Handles GCM intents on the IntentService worker thread. For data messages with non-empty extras,
 * the "content" extra is URL-decoded, parsed as JSON into NotiParams and passed to
 * NotificationUtil, and then the message id is stored. After each handled intent it releases the
 * wake lock taken by the wakeful broadcast receiver. A static switch lets other code turn handling
 * off for the whole process.
 */
package com.linecorp.selfiecon.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.linecorp.selfiecon.storage.preference.BasicPreference;

import java.net.URLDecoder;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class PushGCMIntentService extends IntentService {

    private static final LogObject LOG = PushUtilities.LOG;

    private static final String KEY_CONTENT = "content";
    /**
     * The flag is static, so it is shared by all service instances; while it is false, each
     * incoming intent is dropped before any of the steps below.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        PushGCMIntentService.enabled = enabled;
    }

    public PushGCMIntentService() {
        // IntentService uses this name for its worker thread, so it appears in thread dumps.
        super(String.valueOf(PushGCMIntentService.class.getSimpleName()));  
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null && enabled) {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            LOG.debug("onHandleIntent - messageType : " + messageType);

            if (!extras.isEmpty()) {

                LOG.debug("onHandleIntent: " + extras.toString());

                // Single messages are sent with the "gcm" message type
                if (messageType != null && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // Measures how long the handler blocked, including any image download retries
                    // inside NotificationUtil.
                    long elapsed_time = SystemClock.elapsedRealtime();

                    LOG.debug("Start work @ ");

                    doMessageHandle(getApplicationContext(), intent);

                    elapsed_time = SystemClock.elapsedRealtime() - elapsed_time;
                    LOG.debug("Completed work @ elapsed_time:" + elapsed_time);

                }
            }
            else {
                LOG.debug("onHandleIntent: extras is empty");
            }

            // Release the wake lock provided by the WakefulBroadcastReceiver.
            PushGCMBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void doMessageHandle(Context context, Intent intent) {

        final BasicPreference basicPreference = BasicPreference.instance();

        // When the user has turned push notifications off, the message is dropped with no
        // notification and no stored message id.
        if (!basicPreference.getPushNotification()) {
            if (AppConfig.isDebug()) {
                LOG.debug("Push Notification is disabled");
            }
            return;
        }

        if (AppConfig.isDebug()) {
            Bundle b = intent.getExtras();
            if (b != null) {
                for (String s : b.keySet()) {
                    LOG.debug("Received message key=" + s + ", value=" + b.get(s));
                }
            }
        }

        // get params
        NotificationUtil.NotiParams params = null;
        // The content extra holds URL-encoded JSON; for example, %7B%22title%22%3A%22Hi%22%7D
        // decodes to {"title":"Hi"}.
        String content = intent.getStringExtra(KEY_CONTENT);
        String messageId = null;

        // Any exception from decoding or parsing is logged, params stays null, and no notification
        // is posted.
        try {
            content = URLDecoder.decode(content, "UTF-8");
            Gson gson = new Gson();
            params = gson.fromJson(content, NotificationUtil.NotiParams.class);
        }
        catch (Exception e) {
            LOG.warn(e);
        }

        if (params == null) {
            LOG.error("===== generateNotificationForPush params is");
        }
        else {
            // Make a message by params
            messageId = params.msgId;
            LOG.debug("messageId=" + messageId);

            if (context == null) {
                LOG.debug("context is null so that handling a msg is not available by now with msgId:" + messageId);
            }
            else {
                NotificationUtil.generateNotificationForPush(context, params);
                // The id is stored only after the notification was posted, and it is null when the
                // payload had no msgId.
                PushUtilities.setLastMessageId(context, messageId);
            }

        }
    }
}
