/*
 * Checks every row of LINKS in three steps. First, a browsable VIEW intent for the link must
 * resolve through the manifest to SchemeActivity. Second, SchemeType.findSchemeType must map the
 * link to the row's type. Third, that type's buildIntent must name the row's screen and carry the
 * row's value under the row's extra key. The table drives all of it, so covering a new link means
 * adding a row.
 */
package com.linecorp.selfiecon.core.scheme;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.linecorp.lineselfie.android.activity.SplashActivity;
import com.linecorp.selfiecon.activity.MainActivity;
import com.linecorp.selfiecon.activity.SchemeActivity;
import com.linecorp.selfiecon.main.MainModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each link reaches SchemeActivity through the manifest, maps to its scheme type, and that type
 * names its screen (with the extra that tells the screen what to show).
 */
@RunWith(RobolectricTestRunner.class)
public class SchemeTypeTest {

    private static final Object[][] LINKS = {
            // link, type, screen, extra key, extra value
            {"lineselfie://", SchemeType.LINESELFIE_DEFAULT, SplashActivity.class, "paramPushStart", false},
            {"ycon://launch", SchemeType.YCON_LAUNCH_FROM_PUSH, SplashActivity.class, "paramPushStart", true},
            {"ycon://", SchemeType.YCON_DEFAULT, SplashActivity.class, "paramPushStart", false},
            {"ycon://home/direct", SchemeType.YCON_HOME_DIRECT, MainActivity.class, "paramPushStart", false},
            {"ycon://home/linesend?mid=u1", SchemeType.YCON_HOME_LINESEND, MainActivity.class, "paramMainPageType", MainModel.MainPageType.HISTORY},
            {"ycon://home/linesticker?groupid=g1&stickerid=pack.123", SchemeType.YCON_HOME_LINESTICKER, MainActivity.class, "paramStickerId", "123"},
            {"ycon://home/linemysticker?mid=u1", SchemeType.YCON_HOME_LINEMYSTICKER, MainActivity.class, "paramMainPageType", MainModel.MainPageType.HISTORY},
            {"http://alpha.example/go", SchemeType.HTTP_SELFIE_LINE_ME_GO, SplashActivity.class, "paramPushStart", false},
            {"http://alpha-staging.example/go", SchemeType.HTTP_SELFIE_LINE_ME_BETA_GO, SplashActivity.class, "paramPushStart", false},
            {"http://omega.example/go", SchemeType.HTTP_YCON_LINE_ME_GO, SplashActivity.class, "paramPushStart", false},
            {"http://omega-staging.example/go", SchemeType.HTTP_YCON_LINE_ME_BETA_GO, SplashActivity.class, "paramPushStart", false},
            // a link this version doesn't know, or one without its parameters
            {"ycon://upgrade", SchemeType.NEED_TO_UPGRADE, SplashActivity.class, "paramPushStart", null},
            {"ycon://home/newpage", SchemeType.NEED_TO_UPGRADE, SplashActivity.class, "paramPushStart", null},
            {"ycon://home/linesend", SchemeType.NEED_TO_UPGRADE, SplashActivity.class, "paramPushStart", null},
    };

    @Test
    public void eachLinkMapsToItsScreen() {
        Context context = RuntimeEnvironment.getApplication();
        for (Object[] row : LINKS) {
            Uri link = Uri.parse((String) row[0]);

            ResolveInfo handler = context.getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE), 0);
            // Every row runs inside one test, so each message starts with the link to show which
            // row failed.
            assertEquals(row[0] + " reaches", SchemeActivity.class.getName(), handler.activityInfo.name);

            SchemeType type = SchemeType.findSchemeType(link);
            assertEquals(row[0] + " type", row[1], type);

            Intent screen = type.buildIntent(context, link);
            // Classes are compared by name, because the intent's component holds only the class
            // name.
            assertEquals(row[0] + " screen", ((Class<?>) row[2]).getName(), screen.getComponent().getClassName());
            // An intent with no extras at all counts as a missing extra, so null rows pass whether
            // the bundle is absent or just lacks the key.
            Object extra = screen.getExtras() == null ? null : screen.getExtras().get((String) row[3]);
            assertEquals(row[0] + " " + row[3], row[4], extra);
        }
    }
}
