/*
 * Checks the start-up migration of an install left in the 4.2.0 layout. It writes one sticker row
 * through the 4.2.0 DAO and a serialized template into both the full-size and thumbnail
 * directories, then sets the preferences of an install that has run before and still owes the
 * 4.3.0 migration. Next it drives the app to its main screen and reads the sticker ids on the
 * history page. For each of the two directories it checks that the serialized file is gone and
 * that the secure json read back keeps the face angle written before.
 */
package com.linecorp.selfiecon.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.StandInServers;
import com.linecorp.selfiecon.activity.MainActivity;
import com.linecorp.selfiecon.core.controller.StickerResourceName;
import com.linecorp.selfiecon.core.model.FaceJson;
import com.linecorp.selfiecon.core.model.StickerJson;
import com.linecorp.selfiecon.core.model.StickerJson420;
import com.linecorp.selfiecon.core.model.StickerJsonModel430;
import com.linecorp.selfiecon.main.MainModel;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.storage.db.dao.old.HYStickerDao420;
import com.linecorp.selfiecon.storage.preference.BasicPreference;
import com.linecorp.selfiecon.storage.preference.MigrationPreference;
import com.linecorp.selfiecon.utils.SelfieJsonSerializer;
import com.linecorp.selfiecon.utils.SelfieSecureJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An install of 4.2.0 kept each sticker's template as a serialized object (.hsc) beside its
 * images; 4.3.0 rewrites it as secure json at the start.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfieconMigrator430Test {

    @Test
    public void serializedTemplatesBecomeSecureJsonAndTheStickerIsListed() throws Exception {
        StandInServers.start();
        DBContainer db = new DBContainer();
        // The row is in the 4.2.0 table layout: a 4.0.0 sticker item from the 4.2.0 test's helper,
        // converted by SelfieconMigrator420.convert before the 4.2.0 DAO inserts it.
        StickerItemData400 sticker = SelfieconMigrator420Test.sticker400("happy_001", 1000);
        new HYStickerDao420(db).insert(SelfieconMigrator420.convert(sticker));
        db.close();
        StickerJson420 template = new StickerJson420();
        template.stickerId = "happy_001";
        template.faces = new ArrayList<>();
        StickerJson face = new StickerJson();
        face.faceAngle = 12f;
        template.faces.add(new FaceJson(face));
        for (boolean thumb : new boolean[] {false, true}) {
            // Each directory is created before serialize writes its file into it.
            new File(StickerResourceName.getStickerResourceDir("happy_001", thumb)).mkdirs();
            SelfieJsonSerializer.serialize(template, StickerResourceName.getSerializeFile("happy_001", thumb));
        }
        // Both flags are needed for this start to migrate: the install counts as not the first,
        // and the 4.3.0 migration is still owed.
        BasicPreference.instance().setSelfieInstancedFirst(false);
        MigrationPreference.instance().setNeedMigrationVer430(true);

        MainActivity main = AppDriver.toMainScreen();
        AppDriver.showPage(main, MainModel.MainPageType.HISTORY);

        List<String> listed = new ArrayList<>();
        for (View cell : AppDriver.stickerCells(main.getWindow().getDecorView())) {
            listed.add(AppDriver.stickerOf(cell).stickerId);
        }
        // The list is the failure message, so a failing run shows which ids were listed.
        assertTrue(listed.toString(), listed.contains("happy_001"));
        for (boolean thumb : new boolean[] {false, true}) {
            assertFalse(new File(StickerResourceName.getSerializeFile("happy_001", thumb)).exists());
            StickerJsonModel430 json = SelfieSecureJson.deserialize(
                    StickerResourceName.getMyStickerSecureJsonFile("happy_001", thumb), StickerJsonModel430.class);
            // A delta of 0 demands the exact float 12.
            assertEquals(12f, json.faces.get(0).faceAngle, 0f);
        }
    }
}
