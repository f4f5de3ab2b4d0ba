package com.linecorp.selfiecon.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.StandInServers;
import com.linecorp.selfiecon.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.quatenex.common.android.notice.notification.NoticeNotificationActivity;

/**
 * The settings page reached from the app's start: the stand-in notice server's notice posted
 * yesterday and newer version put the new marks on the notices and version rows and on the settings
 * tab; the version row shows the app's version; the notices row opens the server's notice board.
 */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsFragmentTest {

    @Test
    public void settingsPageShowsNoticesAndVersion() throws Exception {
        StandInServers.start();

        final MainActivity main = AppDriver.toMainScreen();
        final View settingsTab = main.findViewById(R.id.proto_main_tab_view).findViewWithTag(MainModel.MainPageType.SETTINGS);
        settingsTab.performClick();
        AppDriver.settle(() -> main.findViewById(R.id.main_settings_new_version) != null
                && main.findViewById(R.id.main_settings_new_version).getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, main.findViewById(R.id.main_settings_new_notice).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_settings_new_version).getVisibility());
        assertEquals(View.VISIBLE, settingsTab.findViewById(R.id.main_tab_item_new).getVisibility());
        assertEquals("4.4.0", ((TextView) main.findViewById(R.id.main_settings_version_code)).getText().toString());

        main.findViewById(R.id.main_settings_notice).performClick();
        Activity board = AppDriver.next(main);
        assertTrue(board instanceof NoticeNotificationActivity);
        assertTrue(AppDriver.texts(board.getWindow().getDecorView()).contains("New sticker sets"));
    }
}
