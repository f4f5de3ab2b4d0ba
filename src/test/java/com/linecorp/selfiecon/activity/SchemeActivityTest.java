package com.linecorp.selfiecon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.SplashActivity;
import com.linecorp.selfiecon.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A link opened from another app: the system's VIEW intent reaches SchemeActivity, which opens the
 * screen the link names; a link this version doesn't know asks for an update first.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemeActivityTest {

    private static SchemeActivity open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        view.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        return Robolectric.buildActivity(SchemeActivity.class, view).setup().get();
    }

    @Test
    public void linkOpensItsScreen() throws Exception {
        SchemeActivity scheme = open("ycon://home/linemysticker?mid=u1");

        Activity screen = AppDriver.next(scheme);

        // The main screen, ready to send to the messenger user the link names.
        assertTrue(screen instanceof MainActivity);
        assertEquals("u1", ((MainActivity) screen).mainModel.getSendToLineUser().mid);
    }

    @Test
    public void unknownLinkAsksForUpdateThenOpensTheApp() throws Exception {
        SchemeActivity scheme = open("ycon://home/newpage");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button_negative).performClick();

        Activity screen = AppDriver.next(scheme);
        assertTrue(screen instanceof SplashActivity);
        assertTrue(scheme.isFinishing());
    }
}
