package com.linecorp.selfiecon.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.StandInServers;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.core.model.StickerModelContainer;
import com.linecorp.selfiecon.main.MainModel;
import com.linecorp.selfiecon.storage.db.common.DBContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A sticker made in an earlier run is read from the database and listed on the main screen's
 * history page.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void aMadeStickerIsListed() throws Exception {
        StandInServers.start();
        long now = System.currentTimeMillis();
        final StickerItemData made = new StickerItemData("love_001", now, null, null, "made_love_001.png", null,
                null, null, null, now, 0);
        DBContainer dbContainer = new DBContainer();
        dbContainer.hyStickerDao.insert(made);
        dbContainer.close();
        // The app's start reads the stickers from the database; the container outlives one test here.
        final boolean[] loaded = new boolean[1];
        StickerModelContainer.getInstance().updateDBListAsync(false, result -> loaded[0] = result);
        AppDriver.settle(() -> loaded[0]);

        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppDriver.settle(() -> shown(main, made.id));
        assertNotNull(main.findViewById(R.id.proto_main_tab_view).findViewWithTag(MainModel.MainPageType.HISTORY));
        assertTrue(shown(main, made.id));
    }

    private static boolean shown(Activity main, long stickerDbId) {
        for (View cell : AppDriver.stickerCells(main.getWindow().getDecorView())) {
            if (AppDriver.stickerOf(cell).getId() == stickerDbId) {
                return true;
            }
        }
        return false;
    }
}
