package com.linecorp.selfiecon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.activity.SplashActivity;
import com.linecorp.selfiecon.activity.IntroActivity;
import com.linecorp.selfiecon.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A first run: the launcher's splash leads to the intro, its start button to the main screen, and
 * the main screen lists the sticker sets the server serves.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstRunReachesTheMainScreenWithTheServersStickerSets() throws Exception {
        StandInServers.start();
        // Read from the servers' data folder, so the expected names follow whatever sets it holds.
        final List<String> setNames = AppDriver.standInStickerSetNames();

        Activity splash = AppDriver.launch();
        assertEquals(SplashActivity.class, splash.getClass());
        Activity intro = AppDriver.next(splash);
        assertEquals(IntroActivity.class, intro.getClass());
        AppDriver.tap(intro.findViewById(R.id.intro_start_layer));
        final Activity main = AppDriver.next(intro);
        assertEquals(MainActivity.class, main.getClass());

        // settle returns false after its timeout instead of throwing, so the assertion below fails
        // the test. containsAll ignores order and any extra texts in the list.
        AppDriver.settle(() -> AppDriver.stickerSetList(main) != null
                && AppDriver.texts(AppDriver.stickerSetList(main)).containsAll(setNames));
        assertTrue(AppDriver.texts(AppDriver.stickerSetList(main)).containsAll(setNames));
    }
}
