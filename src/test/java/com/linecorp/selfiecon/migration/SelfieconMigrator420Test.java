/*
 * Recreates a 4.2.0 migration that stopped halfway: happy_001 is still only in the old table,
 * love_001 is already converted into the new tables, and the need-migration flag is still set. The
 * test then starts the app to the main screen and opens the history page. Both stickers must be
 * listed there, and the old table must be empty, so the resumed migration moves what remains
 * without losing what was already moved.
 */
package com.linecorp.selfiecon.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.StandInServers;
import com.linecorp.selfiecon.activity.MainActivity;
import com.linecorp.selfiecon.edit.model.SavedStampInfo;
import com.linecorp.selfiecon.main.MainModel;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.storage.db.dao.old.HYStickerDao;
import com.linecorp.selfiecon.storage.db.dao.old.HYStickerDao420;
import com.linecorp.selfiecon.storage.preference.BasicPreference;
import com.linecorp.selfiecon.storage.preference.MigrationPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * An install of 4.0.0 kept its stickers in hy_sticker_table; 4.2.0 splits them into the basic and
 * detail tables at the start.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfieconMigrator420Test {

    @Test
    public void halfDoneMigrationResumesAndListsBothStickers() throws Exception {
        StandInServers.start();
        DBContainer db = new DBContainer();
        // happy_001 is in the old table alone, so only the resumed run can bring it into the new
        // tables.
        new HYStickerDao(db).insert(sticker400("happy_001", 2000));
        // a run stopped after moving this one: it is in the new tables, and the flag still stands
        new HYStickerDao420(db).insert(SelfieconMigrator420.convert(sticker400("love_001", 1000)));
        db.close();
        // The intro counts as already seen, so the start goes to the main screen and runs no
        // first-install path.
        BasicPreference.instance().setSelfieInstancedFirst(false);
        // This flag is what makes the start run the 4.2.0 migration again.
        MigrationPreference.instance().setNeedMigrationVer420(true);

        MainActivity main = AppDriver.toMainScreen();
        AppDriver.showPage(main, MainModel.MainPageType.HISTORY);

        List<String> listed = new ArrayList<>();
        for (View cell : AppDriver.stickerCells(main.getWindow().getDecorView())) {
            listed.add(AppDriver.stickerOf(cell).stickerId);
        }
        assertTrue(listed.toString(), listed.contains("happy_001") && listed.contains("love_001"));
        db = new DBContainer();
        // An empty old table shows the resumed run moved happy_001 and left no row behind.
        assertEquals(0, new HYStickerDao(db).getItemCount());
        db.close();
    }

    /**
     * Builds a sticker as 4.0.0 stored it. The date is passed at two positions of the constructor,
     * so 2000 and 1000 give the two stickers different dates. The face and balloon stamps each get
     * an empty SavedStampInfo rather than null.
     */
    static StickerItemData400 sticker400(String stickerId, long date) {
        StickerItemData400 sticker = new StickerItemData400(stickerId, date, "face_" + stickerId, "",
                "thumb_" + stickerId, "", "", "", null, date, 0);
        sticker.faceInfo = new SavedStampInfo();
        sticker.imageBalloonInfo = new SavedStampInfo();
        sticker.textBalloonInfo = new SavedStampInfo();
        return sticker;
    }
}
