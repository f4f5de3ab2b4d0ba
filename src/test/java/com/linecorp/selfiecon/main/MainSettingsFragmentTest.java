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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.common.android.notice.notification.NoticeNotificationActivity;

/**
 * The settings page reached from the app's start: a notice posted today and a newer version in the
 * notice data put the new marks on the notices and version rows and on the settings tab; the
 * version row shows the app's version; the notices row opens the notice board.
 */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsFragmentTest {

    @Test
    public void settingsPageShowsNoticesAndVersion() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String notices = "{\"boards\": {\"notice\": [{\"id\": \"n1\", \"title\": \"New sticker sets\", \"body\": \"Six new sets.\", \"date\": \""
                + today + "\"}]}, \"appInfo\": {\"version\": \"4.5.0\", \"versionCode\": \"450\", \"marketAppLink\": \"market://details?id=com.linecorp.lineselfie.android\"}}";
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "line_notice.json"))) {
            out.write(notices.getBytes(StandardCharsets.UTF_8));
        }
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
