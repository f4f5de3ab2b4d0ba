package com.linecorp.selfiecon.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.linecorp.lineselfie.android.activity.SplashActivity;
import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.StandInServers;
import com.linecorp.selfiecon.activity.MainActivity;
import com.linecorp.selfiecon.main.MainModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Push from the app's start: the splash registers with the messaging service and tells the server;
 * a message the service broadcasts becomes a notification with the message's text and pictures,
 * and tapping it opens the app on the sticker sets.
 */
@RunWith(RobolectricTestRunner.class)
public class PushGCMBroadcastReceiverTest {

    @Test
    public void pushMessageBecomesNotificationThatOpensTheApp() throws Exception {
        StandInServers.start();
        final Application app = RuntimeEnvironment.getApplication();

        AppDriver.toMainScreen();
        // The test waits until a non-empty registration id is in the preferences before reading
        // it.
        AppDriver.settle(() -> !PushUtilities.getRegIdOnPreference(app).isEmpty());
        String regId = PushUtilities.getRegIdOnPreference(app);
        assertTrue(registeredOnServer(regId));

        String content = "{\"msgId\": \"m1\", \"stickerSetId\": \"set1\", \"title\": \"New stickers\", \"msg\": \"Six new sets are out.\","
                + " \"icon\": \"http://cdn.example/push/iconFileEn1408329793899.png\","
                + " \"iconBig640\": \"http://cdn.example/push/iconBigFileEn1408329793901.png_640.jpg\","
                + " \"iconBig320\": \"http://cdn.example/push/iconBigFileEn1408329793901.png_320.jpg\"}";
        // The broadcast is limited to the app's package and category, and the content extra is
        // URL-encoded before it goes on the intent.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("content", URLEncoder.encode(content, "UTF-8")));
        // Idling the main looper delivers the broadcast. Robolectric only records the service that
        // the receiver starts, so the test builds that service itself from the same intent and
        // calls handleIntent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(PushGCMIntentService.class.getName(), work.getComponent().getClassName());
        Robolectric.buildIntentService(PushGCMIntentService.class, work).create().handleIntent();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification may be posted for the one message.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New stickers", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Six new sets are out.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A picture extra only exists when the notification was built with a big picture.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));

        // The tap: the notification's intent starts the dispatch service, which opens the app.
        notification.contentIntent.send();
        // Sending the PendingIntent only records the started service, so the test runs it itself:
        // flags 0, start id 1.
        Intent tap = shadowOf(app).getNextStartedService();
        Robolectric.buildService(StartActivityDispatchService.class, tap).create().startCommand(0, 1);
        // Advancing the clock by one second runs work the service posted, even with a delay,
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
        // Each step passes from the current activity to the next one it starts, until the main
        // activity is reached.
        while (!(activity instanceof MainActivity)) {
            activity = AppDriver.next(activity);
        }
        assertEquals(MainModel.MainPageType.STICKER_SETS, activity.getIntent().getSerializableExtra("paramMainPageType"));
    }

    /** The stand-in server lists its push registrations when asked without parameters. */
    private static boolean registeredOnServer(String regId) throws Exception {
        // The server is asked without parameters, and its answer's "registrations" array is
        // searched for an entry whose deviceToken equals regId. The first match returns true.
        URL list = new URL("https://api.example/v1/push/register");
        try (InputStreamReader in = new InputStreamReader(list.openStream(), StandardCharsets.UTF_8)) {
            for (JsonElement registration : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("registrations")) {
                if (regId.equals(registration.getAsJsonObject().get("deviceToken").getAsString())) {
                    return true;
                }
            }
        }
        // False also when the array is empty.
        return false;
    }
}
