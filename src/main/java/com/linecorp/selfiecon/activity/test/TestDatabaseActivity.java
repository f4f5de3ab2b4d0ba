/*
 * Database test screen whose public onClick handlers each open a fresh DBContainer, run one
 * operation through hyStickerDao or the table populators, and close the container. jsonStr is a
 * Gson template for StickerItemData, supplying face, balloon, text and skin layout values. The
 * insert handlers then overwrite ids, URIs and dates on the parsed object, and the read handlers
 * log or toast what comes back.
 */
package com.linecorp.selfiecon.activity.test;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.core.model.StickerItemFaceData;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.storage.db.common.PopulatableTable;
import com.linecorp.selfiecon.storage.db.table.HYStickerBasicTable;
import com.linecorp.selfiecon.storage.db.table.HYStickerDetailStaticTable;
import com.linecorp.selfiecon.utils.CustomToastHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class TestDatabaseActivity extends Activity {


    protected static final LogObject LOG = LogTag.LOG_MAIN;
    /**
     * Parsed into a new StickerItemData on each use, so every handler starts from the same layout
     * values and only overrides ids, URIs, dates and flags.
     */
    String jsonStr = "{\"faceInfo\":{\"id\":\"\",\"center\":{\"xPos\":388.0,\"yPos\":240.0},\"exist\":true,\"flip\":false,\"angle\":-24.0,\"scale\":0.796},\"imageBalloonInfo\":{\"id\":\"\",\"center\":{\"xPos\":521.0,\"yPos\":132.0},\"exist\":true,\"flip\":false,\"angle\":0.0,\"scale\":1.0},\"textBalloonLayoutInfo\":{\"fixedSize\":{\"height\":0,\"width\":0},\"fontType\":\"normal\",\"typefaceName\":\"\",\"text\":\"\",\"modifiedMinTextSize\":0.0,\"minTextSize\":0.0,\"textColor\":0,\"maxTextSize\":0.0},\"skinColor\":{\"color\":0,\"color1\":0,\"color2\":0},\"textBalloonInfo\":{\"id\":\"\",\"center\":{\"xPos\":0.0,\"yPos\":0.0},\"exist\":false,\"flip\":false,\"angle\":0.0,\"scale\":0.0}}";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_database_layout);
    }

    public void onClickInsert(View v) {
        DBContainer dbContainer = new DBContainer();
        // Inserts one record built from fixed constructor arguments; every press adds another
        // record with the same values.
        dbContainer.hyStickerDao.insert(new StickerItemData("jomjom",0l,"asdf","asdf","asdf","asdf","ud866fc610fe1907bcd198b5114b32e01e4db14t024554e3","asdf","asdf",0l,0));
        dbContainer.close();
    }

    public void onClickGet(View v) {
        DBContainer dbContainer = new DBContainer();
        // Shows the size of the list returned by getItemList in a toast.
        CustomToastHelper.showCheckToast(""+dbContainer.hyStickerDao.getItemList().size());
        dbContainer.close();
    }

    public void onClickDelete(View v) {
        DBContainer dbContainer = new DBContainer();
        dbContainer.hyStickerDao.deleteAll();
        dbContainer.close();
    }

    public void onClickClearAllObsId(View v) {
        DBContainer dbContainer = new DBContainer();
        dbContainer.hyStickerDao.deleteAllObsId();
        dbContainer.close();
    }

    public void onClickCreateTable(View v) {
        DBContainer container = new DBContainer();
        container.doLazyLoad();
        SQLiteDatabase db = container.getDB();

        // Populates the basic table first and then the detail static table, logging each one
        // before it runs.
        PopulatableTable[] tables = {new HYStickerBasicTable(), new HYStickerDetailStaticTable()};
        for (PopulatableTable table : tables) {
            LOG.debug("DBOpenHelper.populateTable " + table);
            table.populate(db);
        }
        container.close();
    }

    public void onClickInsertToSticker(View v) {
        DBContainer container = new DBContainer();
        // A fresh Gson parse gives a new object, so the template string itself never changes
        // between presses.
        StickerItemData temp = new Gson().fromJson(jsonStr, StickerItemData.class);
        StickerItemData data = temp;
        data.stickerId = "stickerId";
        data.date = new Date();

        // Replaces whatever face list the template produced with exactly two entries that differ
        // only in their JPG URI.
        data.faceDataList = new ArrayList<StickerItemFaceData>();
        StickerItemFaceData faceData01 = new StickerItemFaceData();
        faceData01.setFaceJpgURI("faceJpngUri");
        data.faceDataList.add(faceData01);

        StickerItemFaceData faceData02 = new StickerItemFaceData();
        faceData02.setFaceJpgURI("faceJpngUri_002");
        data.faceDataList.add(faceData02);

        data.thumbSquaredPngURI = "thumbSquaredPngURI";
        data.endJpgURI = "endJpgURI";

        data.obsIdForLine = "obsIdForLine";
        data.obsIdForTimeline = "obsIdForTimeline";
        data.favoriteDate = new Date();
        data.isFavorite = false;

        container.hyStickerDao.insert(data);
        container.close();
    }

    public void onClickInsertToStickerList(View v) {
        DBContainer container = new DBContainer();
        List<StickerItemData> dataList = new ArrayList<StickerItemData>();

        StickerItemData temp = new Gson().fromJson(jsonStr, StickerItemData.class);
        StickerItemData data = temp;

        data.stickerId = "stickerId_list_01";
        data.date = new Date();
        data.faceDataList = new ArrayList<StickerItemFaceData>();

        StickerItemFaceData faceData01 = new StickerItemFaceData();
        faceData01.setFaceJpgURI("faceJpngUri_list_001");
        data.faceDataList.add(faceData01);

        StickerItemFaceData faceData02 = new StickerItemFaceData();
        faceData02.setFaceJpgURI("faceJpngUri_list_001_002");
        data.faceDataList.add(faceData02);

        data.thumbSquaredPngURI = "thumbSquaredPngURI";
        data.endJpgURI = "endJpgURI";
        data.obsIdForLine = "obsIdForLine";
        data.obsIdForTimeline = "obsIdForTimeline";
        data.favoriteDate = new Date();
        data.isFavorite = false;

        dataList.add(data);


        // Parses again instead of editing the first object, because that object is already in
        // dataList and changing it would also change the entry already added.
        temp = new Gson().fromJson(jsonStr, StickerItemData.class);
        data = temp;
        data.stickerId = "stickerId_list_02";
        data.date = new Date();

        data.faceDataList = new ArrayList<StickerItemFaceData>();
        faceData01 = new StickerItemFaceData();
        faceData01.setFaceJpgURI("faceJpngUri_list_002");
        data.faceDataList.add(faceData01);

        faceData02 = new StickerItemFaceData();
        faceData02.setFaceJpgURI("faceJpngUri_list_002_002");
        data.faceDataList.add(faceData02);

        data.thumbSquaredPngURI = "thumbSquaredPngURI";
        data.endJpgURI = "endJpgURI";
        data.obsIdForLine = "obsIdForLine";
        data.obsIdForTimeline = "obsIdForTimeline";
        data.favoriteDate = new Date();
        data.isFavorite = false;

        dataList.add(data);

        // Both records are inserted in one call through the list overload of insert.
        container.hyStickerDao.insert(dataList);
        container.close();
    }

    public void onClickGetStickerBasicList(View v) {
        DBContainer container = new DBContainer();
        List<StickerItemData> dataList = container.hyStickerDao.getItemList();
        if(dataList != null) {
            for(StickerItemData data : dataList) {
                LOG.debug(String.format("get sticker basic list dbid=%d, stickerId:%s  ", data.id, data.stickerId));
            }

        } else {
            LOG.debug("get sticker basic list is null" );
        }


        container.close();
    }


    public void onClickGetStickerDetailSingle(View v) {
        DBContainer container = new DBContainer();
        List<StickerItemData> dataList = container.hyStickerDao.getItemList();
        // The detail lookup uses the fifth item of the basic list, so the list needs at least five
        // items; get(4) throws IndexOutOfBoundsException on a shorter list, and the null check
        // only covers a null element at that index.
        int pos = 4;
        if(dataList != null) {
            if(dataList.get(pos) == null) {
                LOG.debug("get sticker basic list " + pos + " is null");
                return;
            }
            // The detail is fetched by the database id taken from the basic list item, not by its
            // stickerId.
            StickerItemData data = container.hyStickerDao.getStickerDetailSingle(dataList.get(pos).id);
            LOG.debug("get sticker detail data: " + data.toString());
        } else {
            LOG.debug("get sticker basic list is null" );
        }


        container.close();
    }

    public void onClickDeleteStickerList(View v) {
        DBContainer container = new DBContainer();
        List<Long> dbIdList = new ArrayList<Long>();
        // Deletes by the fixed database ids 2 and 4, whatever records currently hold them.
        dbIdList.add(2L);
        dbIdList.add(4L);

        container.hyStickerDao.delete(dbIdList);
        container.close();
    }


}
