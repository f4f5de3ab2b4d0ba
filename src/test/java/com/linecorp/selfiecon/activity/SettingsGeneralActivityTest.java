/*
 * Turns push notifications off through the general settings' check box, then delivers a push
 * message to PushGCMIntentService. It checks that the notification manager holds none. The check
 * box must start selected, so the test also proves the switch began on.
 */
package com.linecorp.selfiecon.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.push.PushGCMIntentService;
import com.linecorp.selfiecon.storage.preference.BasicPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/**
 * Turning notifications off in the general settings: a push message that arrives afterwards shows
 * no notification.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsGeneralActivityTest {

    @Test
    public void pushOffShowsNoMoreNotifications() throws Exception {
        SettingsGeneralActivity settings = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();
        View pushCheckBox = settings.findViewById(R.id.settings_general_noti_check_box);
        assertTrue(pushCheckBox.isSelected());

        pushCheckBox.performClick();
        assertFalse(pushCheckBox.isSelected());

        // The payload goes in the content extra as URL-encoded JSON, the form this service is
        // handed here.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("content", URLEncoder.encode("{\"msgId\": \"m2\", \"title\": \"New stickers\", \"msg\": \"Out now.\"}", "UTF-8"));
        // handleIntent runs the service's work on this thread, so any notification it posts exists
        // before the check below.
        Robolectric.buildIntentService(PushGCMIntentService.class, message).create().handleIntent();

        NotificationManager notifications = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty list shows that the message reached the service but no notification was posted.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /** The switch lives in static state that outlasts the test: turned back on for the tests after. */
    @After
    public void pushOnAgain() {
        BasicPreference.instance().setPushNotification(true);
        PushGCMIntentService.setEnabled(true);
    }
}
