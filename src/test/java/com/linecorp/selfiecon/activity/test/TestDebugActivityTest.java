/*
 * Runs the app as a beta build and starts StandInServers before walking from the main screen to
 * the settings tab and tapping the debug entry. The first test follows the started activity and
 * checks that it is TestDebugActivity, with BETA as its API server and the beta version in its
 * user agent. The second test builds the debug activity itself from the started intent. It empties
 * the image cache size field, pauses the screen, and checks that the stored preference has not
 * changed.
 */
package com.linecorp.selfiecon.activity.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.SelfieApplication;
import com.linecorp.selfiecon.StandInServers;
import com.linecorp.selfiecon.activity.MainActivity;
import com.linecorp.selfiecon.main.MainModel;
import com.linecorp.selfiecon.storage.preference.DebugModePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A -BETA build shows a debug entry on the settings page, which opens the debug screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestDebugActivityTest.BetaBuild.class)
public class TestDebugActivityTest {

    /** The app installed as a beta build: its package's versionName carries -BETA when it starts. */
    public static class BetaBuild extends SelfieApplication {
        @Override
        public void onCreate() {
            // This is set before super.onCreate() so that whatever the application reads during
            // its own start already sees the -BETA version name.
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).versionName = "4.4.0-BETA";
            super.onCreate();
        }
    }

    @Test
    public void settingsOpenTheDebugScreen() throws Exception {
        StandInServers.start();
        MainActivity main = AppDriver.toMainScreen();
        main.findViewById(R.id.proto_main_tab_view).findViewWithTag(MainModel.MainPageType.SETTINGS).performClick();

        main.findViewById(R.id.main_settings_debug_info).performClick();
        Activity debug = AppDriver.next(main);

        assertTrue(debug instanceof TestDebugActivity);
        assertEquals("BETA", ((TextView) debug.findViewById(R.id.debug_api_server_text)).getText().toString());
        // The trailing space in the expected prefix requires the version to end there, with more
        // of the user agent following it.
        assertTrue(((TextView) debug.findViewById(R.id.debug_user_agent_text)).getText().toString()
                .startsWith("androidapp.lineselfie/4.4.0-BETA "));
    }

    @Test
    public void aClearedImageCacheSizeKeepsTheStoredSizeWhenTheScreenPauses() throws Exception {
        StandInServers.start();
        MainActivity main = AppDriver.toMainScreen();
        main.findViewById(R.id.proto_main_tab_view).findViewWithTag(MainModel.MainPageType.SETTINGS).performClick();
        main.findViewById(R.id.main_settings_debug_info).performClick();
        // The activity is built from the started intent through Robolectric rather than
        // AppDriver.next, so the test holds its controller and can call pause() on it.
        ActivityController<TestDebugActivity> debug = Robolectric.buildActivity(TestDebugActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // The stored size is read before any edit: the field must first show it, and after the
        // pause it must still be the same value.
        Integer stored = DebugModePreference.instance().getCacheSizeForImage();
        EditText imageCacheSize = (EditText) debug.get().findViewById(R.id.debug_cache_size_image);
        assertEquals(stored.toString(), imageCacheSize.getText().toString());

        // An empty field is the edge case tested here, because pausing must not overwrite the
        // stored size with a blank entry.
        imageCacheSize.setText("");
        debug.pause();

        assertEquals(stored, DebugModePreference.instance().getCacheSizeForImage());
    }
}
