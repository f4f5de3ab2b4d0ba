/*
 * Stand-in for Google Cloud Messaging (the services library is not on the class path here).
 * register() answers with a registration id made on this machine: a random id, kept in the app's
 * preferences per sender so that later registrations answer the same one. Messages arrive as the
 * "com.google.android.c2dm.intent.RECEIVE" broadcast that the app's receiver handles;
 * getMessageType() reads the type from that intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String PREFERENCE_NAME = "gcm_registration";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        String key = TextUtils.join(",", senderIds);
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String regId = preferences.getString(key, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(key, regId).apply();
        }
        return regId;
    }

    /**
     * Only the RECEIVE broadcast carries messages; one without a message type is a plain message.
     */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * Lets go of the shared instance; the next getInstance() makes a new one.
     */
    public void close() {
        synchronized (GoogleCloudMessaging.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
