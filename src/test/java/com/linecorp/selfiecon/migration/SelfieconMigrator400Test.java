package com.linecorp.selfiecon.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.AppDriver;
import com.linecorp.selfiecon.ShareDriver;
import com.linecorp.selfiecon.StandInServers;
import com.linecorp.selfiecon.activity.MainActivity;
import com.linecorp.selfiecon.edit.model.SavedStampInfo;
import com.linecorp.selfiecon.main.MainModel;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.storage.db.dao.old.StickerDao;
import com.linecorp.selfiecon.storage.preference.BasicPreference;
import com.linecorp.selfiecon.utils.imageloader.ImageLoaderType;
import com.linecorp.selfiecon.utils.imageloader.SelficonImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.image.PlatformUtils;

/**
 * Before 4.0.0 the app kept its stickers in sticker_table and each set's files in
 * resource/&lt;set&gt;; after an update the start offers to carry them over.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfieconMigrator400Test {

    /** A run that stops on the splash screen leaves its migrator on the app's bus: the next test gets a new process. */
    @After
    public void newProcess() throws Exception {
        ShareDriver.newProcess();
    }

    @Test
    public void stickerOfTheOlderVersionIsListedAfterMigration() throws Exception {
        StandInServers.start();
        storeOldStickers("happy_001");
        // the set's files as the older version kept them: its images, and its template in a form
        // the program no longer reads
        File oldSetDir = new File(PlatformUtils.getFilesDirIntelligently() + "/resource/happy");
        oldSetDir.mkdirs();
        File package1 = new File("stubs/standin/data/stickers/happy_001/package");
        for (File image : package1.listFiles((dir, name) -> name.endsWith(".png"))) {
            Files.copy(image.toPath(), new File(oldSetDir, image.getName()).toPath());
        }
        assertTrue(new File(oldSetDir, "happy_001.hsc").createNewFile());
        // the older version ran before, and the user has seen the intro
        BasicPreference.instance().setLatestAppVersionCode(300);
        BasicPreference.instance().setSelfieInstancedFirst(false);

        Activity splash = AppDriver.launch();
        assertTrue(AppDriver.settle(() -> ShadowDialog.getLatestDialog() != null));
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.button_positive).performClick();
        MainActivity main = (MainActivity) AppDriver.next(splash);
        AppDriver.showPage(main, MainModel.MainPageType.HISTORY);

        List<String> listed = new ArrayList<>();
        for (View cell : AppDriver.stickerCells(main.getWindow().getDecorView())) {
            listed.add(AppDriver.stickerOf(cell).stickerId);
        }
        assertTrue(listed.toString(), listed.contains("happy_001"));
        DBContainer db = new DBContainer();
        assertEquals(0, new StickerDao(db).getItemCount());
        db.close();
        assertFalse(oldSetDir.exists());
    }

    @Test
    public void aStickerTheServerNoLongerListsEndsOnTheRetryScreen() throws Exception {
        StandInServers.start();
        // the retired sticker is stored first, so the listed one is carried over before it
        storeOldStickers("retired_001", "happy_001");
        BasicPreference.instance().setLatestAppVersionCode(300);
        BasicPreference.instance().setSelfieInstancedFirst(false);

        Activity splash = AppDriver.launch();
        assertTrue(AppDriver.settle(() -> ShadowDialog.getLatestDialog() != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        View retry = splash.getWindow().getDecorView().findViewById(R.id.migration_retry_button);
        assertTrue(AppDriver.settle(() -> retry.getVisibility() == View.VISIBLE));

        assertEquals(splash.getString(R.string.alert_migration_fail),
                ((TextView) splash.getWindow().getDecorView().findViewById(R.id.migration_text)).getText().toString());
        // the listed sticker has moved; only the retired one is left in the old table
        DBContainer db = new DBContainer();
        List<StickerItemData400> left = new StickerDao(db).getItemList();
        db.close();
        assertEquals(1, left.size());
        assertEquals("retired_001", left.get(0).stickerId);
    }

    /**
     * Stores the stickers as the older version wrote them in sticker_table: flat columns, and the
     * stamps in its json; happy_001's face is in the image cache.
     */
    private static void storeOldStickers(String... stickerIds) {
        MigrationJsonModel json = new MigrationJsonModel();
        json.faceInfo = new SavedStampInfo();
        json.faceInfo.center.set(320, 300);
        json.faceInfo.scale = 1f;
        json.faceInfo.setExist(true);
        json.imageBalloonInfo = new SavedStampInfo();
        json.textBalloonInfo = new SavedStampInfo();
        DBContainer db = new DBContainer();
        db.doLazyLoad();
        for (String stickerId : stickerIds) {
            db.getDB().execSQL("INSERT INTO sticker_table (stickerId, stickerSetId, date, faceBitmapURI, thumbURI,"
                    + " thumbSquaredURI, endJpgURI, json, favoriteDate, isFavorite) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[] {stickerId, stickerId.substring(0, stickerId.indexOf('_')), 1000, "face_" + stickerId,
                            "", "", "end_" + stickerId, new Gson().toJson(json), 1000, 0});
        }
        db.close();
        Bitmap face = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.rgb(230, 190, 160));
        assertTrue(SelficonImageLoader.saveToDiscCache(ImageLoaderType.JPG_RESOURCE, "face_happy_001", face));
    }
}
