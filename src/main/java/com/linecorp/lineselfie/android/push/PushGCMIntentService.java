/*
 * Handles push messages on the service's worker thread. onHandleIntent accepts only regular GCM
 * messages that carry extras. doMessageHandle then checks the user's push setting, URL-decodes the
 * JSON under the content extra, and parses it into a NotiParams. It then posts the notification
 * and records the message ID. A static flag can switch all handling off for the process, and both
 * the wakeful receiver and the test receiver start this service.
 */
package com.linecorp.lineselfie.android.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gsonex.Gson;
import com.linecorp.lineselfie.android.preference.BasicPreference;
import com.linecorp.lineselfie.android.preference.BasicPreferenceImpl;

import java.net.URLDecoder;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

/**
 * This {@link IntentService} does the actual handling of the GCM message.
 * {@link PushGCMBroadcastReceiver} (a WakefulBroadcastReceiver) holds a partial
 * wake lock for this service while the service does its work. When the service is finished, it calls {@code completeWakefulIntent()} to release the wake lock.
 */
public class PushGCMIntentService extends IntentService {

    private static final LogObject LOG = PushUtilities.LOG;

    /**
     * Process-wide switch set through setEnabled. While it is false, each incoming intent is
     * dropped before any parsing.
     */
    private static boolean enabled = true;

    private static final String KEY_CONTENT = "content";

    public PushGCMIntentService() {
        super(String.valueOf(PushGCMIntentService.class.getSimpleName()));
    }

    public static void setEnabled(final boolean enabled) {
        PushGCMIntentService.enabled = enabled;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || !enabled) {
            return;
        }

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        LOG.debug("onHandleIntent - messageType : " + messageType);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            LOG.debug("onHandleIntent: " + extras.toString());

            // Only ordinary data messages are handled; other GCM message types skip handling and
            // go straight to releasing the wake lock.
            if (messageType != null && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                long elapsed_time = SystemClock.elapsedRealtime();
                LOG.debug("Start work @ ");

                // Runs synchronously on this worker thread. Image retries can stretch it to about
                // a minute, which the elapsed-time log measures.
                doMessageHandle(getApplicationContext(), intent);

                LOG.debug("Completed work @ " + "elapsed_time:" + (SystemClock.elapsedRealtime() - elapsed_time));
            }
        } else {
            LOG.debug("onHandleIntent: extras is empty");
        }

        // Releases the wake lock taken by PushGCMBroadcastReceiver. This runs for every intent
        // that passes the first check, whether or not a notification was posted.
        PushGCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void doMessageHandle(final Context context, final Intent intent) {
        final BasicPreference basicPreference = BasicPreferenceImpl.instance();

        // The user's push setting is checked before parsing. When it is off the message is dropped
        // and no message ID is recorded.
        if (!basicPreference.getPushNotification()) {
            if (AppConfig.isDebug()) {
                LOG.debug("Push Notification is disabled");
            }

            return;
        }

        if (AppConfig.isDebug()) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                for (final String key : bundle.keySet()) {
                    LOG.debug("Received message key=" + key + ", value=" + bundle.get(key));
                }
            }
        }

        NotificationUtil.NotiParams notiParams = null;
        String jsonParams = intent.getStringExtra(KEY_CONTENT);

        try {
            // The payload arrives URL-encoded, so it is decoded as UTF-8 before JSON parsing. A
            // missing extra or malformed JSON throws, is logged, and leaves notiParams null.
            String utfDecodingURLMessage = URLDecoder.decode(jsonParams, "UTF-8");
            Gson gson = new Gson();
            notiParams = gson.fromJson(utfDecodingURLMessage, NotificationUtil.NotiParams.class);
        } catch (Exception e) {
            LOG.warn(e);
        }

        if (notiParams == null) {
            LOG.error("===== generateNotificationForPush params is");
            return;
        }

        final String messageId = notiParams.msgId;
        LOG.debug("messageId=" + messageId);

        if (context == null) {
            LOG.debug("context is null so that handling a msg is not available by now with msgId:" + messageId);

            return;
        }

        // The message ID is stored only after the notification has been posted.
        NotificationUtil.generateNotificationForPush(context, notiParams);
        PushUtilities.setLastMessageId(context, messageId);
    }
}
