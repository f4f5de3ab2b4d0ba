/*
 * Reads and writes sticker rows in sticker_table, where each row holds a JSON blob plus separate
 * columns for ids, dates, image URIs and favourite state. Every public method except
 * populateItemData first calls doLazyLoad() and then uses the database from getDB(), both
 * inherited from BaseDao, so the lazy load runs before any statement. Reads turn cursor rows into
 * StickerItemData400 objects through populateItemData. Inserts and deletes run inside a
 * transaction, except insertOrUpdate and deleteAll, which issue plain statements.
 */
package com.linecorp.selfiecon.storage.db.dao.old;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linecorp.selfiecon.migration.MigrationJsonModel;
import com.linecorp.selfiecon.migration.StickerItemData400;
import com.linecorp.selfiecon.storage.db.common.DBLazyLoadable;
import com.linecorp.selfiecon.storage.db.dao.BaseDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class StickerDao extends BaseDao {
    private static final String TABLE_NAME = "sticker_table";

    public StickerDao(DBLazyLoadable loader) {
        super(loader);
    }

    /**
     * Deletes the row whose _id equals data.id, so data must be non-null; an id with no matching
     * row deletes nothing and the transaction still commits.
     */
    public void delete(StickerItemData400 data) {
        doLazyLoad();
        SQLiteDatabase db = getDB();
        try {
            db.beginTransaction();
            long key = data.id;
            final String where = "_id= ?";
            final String[] args = new String[]{String.valueOf(key)};
            // The id is bound as text, and SQLite applies the integer column's affinity to it, so
            // 42 is bound as "42" and still matches row 42.
            db.delete(TABLE_NAME, where, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the row whose _id equals key, in its own transaction.
     */
    public void delete(long key, StickerItemData400 data) {
        doLazyLoad();
        SQLiteDatabase db = getDB();
        try {
            db.beginTransaction();
            final String where = "_id= ?";
            final String[] args = new String[]{String.valueOf(key)};
            db.delete(TABLE_NAME, where, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * All deletes share one transaction, so if any call throws, endTransaction runs without the
     * success mark and none of them commit; a duplicate key simply matches nothing the second
     * time.
     */
    public void delete(List<Long> deleteKeyList) {
        doLazyLoad();
        SQLiteDatabase db = getDB();
        try {
            db.beginTransaction();
            for (long key : deleteKeyList) {
                final String where = "_id= ?";
                final String[] args = new String[]{String.valueOf(key)};
                db.delete(TABLE_NAME, where, args);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds the row through getContentValues and inserts it; SQLiteDatabase.insert returns -1 on
     * failure instead of throwing, so the transaction commits either way.
     */
    public void insert(StickerItemData400 data) {
        doLazyLoad();

        SQLiteDatabase db = getDB();
        try {
            db.beginTransaction();
            Gson gson = new Gson();
            ContentValues values = getContentValues(gson, data);
            db.insert(TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void insert(List<StickerItemData400> dataList) {
        doLazyLoad();

        SQLiteDatabase db = getDB();
        try {
            db.beginTransaction();
            Gson gson = new Gson();

            // Reverses the caller's list in place, so rows are inserted last element first, and
            // the caller's list stays reversed after the call.
            Collections.reverse(dataList);
            for (StickerItemData400 data : dataList) {
                ContentValues values = getContentValues(gson, data);
                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Tries an UPDATE of row id first and inserts only when no row changed. For example, id 7 with
     * no row 7 updates 0 rows, then inserts a new row 7.
     */
    public void insertOrUpdate(long id, StickerItemData400 data) {
        doLazyLoad();

        Gson gson = new Gson();
        ContentValues v = getContentValues(gson, data);
        // Putting _id into the values makes the fallback insert keep the caller's id instead of
        // taking a newly assigned one.
        v.put("_id", Long.valueOf(id));

        int updateResult = getDB().update(TABLE_NAME, v, "_id= ?", new String[]{String.valueOf(id)});
        if (updateResult <= 0) {
            getDB().insert(TABLE_NAME, null, v);
        }
    }

    /**
     * A null where clause deletes every row in a single statement.
     */
    public void deleteAll() {
        doLazyLoad();
        getDB().delete(TABLE_NAME, null, null);
    }

    public long getItemCount() {
        doLazyLoad();
        // count(*) yields exactly one row with one column, which simpleQueryForLong reads as a
        // long.
        final String sql = String.format("select count(*) from %s", TABLE_NAME);
        SQLiteStatement statement = getDB().compileStatement(sql);
        long count = statement.simpleQueryForLong();
        LOG.debug("stickerDao.getItemCount:" + count);
        return count;
    }

    /**
     * Integer.MAX_VALUE as the limit lets the loop run to the end of the cursor.
     */
    public List<StickerItemData400> getItemList() {
        return getItemList(Integer.MAX_VALUE);
    }

    /**
     * Returns at most maxCount stickers, highest _id first, each given an index equal to its
     * position in the list. An empty table gives an empty list, but any exception while reading is
     * logged and makes the whole result null.
     */
    public List<StickerItemData400> getItemList(int maxCount) {
        doLazyLoad();

        List<StickerItemData400> list = new ArrayList<StickerItemData400>();
        Cursor c = null;
        String orderBy = "_id desc";
        try {
            c = getDB().query(TABLE_NAME, null, null, null, null, null, orderBy);
            if (c.moveToFirst()) {
                int count = 0;
                do {
                    StickerItemData400 data = populateItemData(c);
                    // A row whose JSON is null or fails to parse is skipped without using up an
                    // index; continue in a do-while still reaches moveToNext, so the loop
                    // advances.
                    if (data == null) {
                        continue;
                    }
                    data.index = count;
                    list.add(data);
                    count++;

                    // The limit is checked after adding, so a table with a readable row yields at
                    // least one item even when maxCount is 0 or negative.
                    if (count >= maxCount) {
                        break;
                    }

                } while (c.moveToNext());
            }
            return list;
        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            // Runs on every path, including the return of the list from inside the try.
            closeCursorSafely(c);
        }
        return null;
    }

    /**
     * Turns the cursor's current row into a StickerItemData400, or null when the json column is
     * null or its parse throws. Column values then overwrite id, stickerId, the dates, URIs, obsId
     * and favourite state. An exception after the parse is only logged, so the returned object can
     * have just some of these fields set. A favoriteDate of 0 becomes new Date(0), not null, and
     * isFavorite is true only for exactly 1.
     */
    public static StickerItemData400 populateItemData(Cursor c) {
        int colId = c.getColumnIndex("_id");
        long id = c.getLong(colId);

        StickerItemData400 ret = null;
        final String jsonStr = c.getString(c.getColumnIndex("json"));
        if (jsonStr != null) {
            try {
                ret = getStickerItemDataFromOldJson(jsonStr);

                ret.id = id;
                ret.stickerId = c.getString(c.getColumnIndex("stickerId"));
                ret.date = new Date(c.getLong(c.getColumnIndex("date")));
                ret.faceJpgURI = c.getString(c.getColumnIndex("faceBitmapURI"));
                ret.thumbRoundedPngURI = c.getString(c.getColumnIndex("thumbURI"));
                ret.thumbSquaredPngURI = c.getString(c.getColumnIndex("thumbSquaredURI"));
                ret.endJpgURI = c.getString(c.getColumnIndex("endJpgURI"));
                ret.obsIdForLine = c.getString(c.getColumnIndex("obsId"));
                ret.favoriteDate = new Date(c.getLong(c.getColumnIndex("favoriteDate")));
                ret.isFavorite = c.getInt(c.getColumnIndex("isFavorite")) == 1;
            } catch (Exception e) {
                LOG.warn(e);
            }
        }

        return ret;
    }

    /**
     * Parses the JSON into a MigrationJsonModel with Gson and copies its skin, face, balloon and
     * head-shot fields into a new object; every other field is left for populateItemData to fill.
     * If Gson returns null, the first field access throws, and populateItemData catches that.
     */
    private static StickerItemData400 getStickerItemDataFromOldJson(String json) {
        StickerItemData400 data = new StickerItemData400();

        Gson gson = new Gson();
        final MigrationJsonModel jd = gson.fromJson(
                json,
                new TypeToken<MigrationJsonModel>() {
                }.getType());
        data.skinColor = jd.skinColor;
        data.faceInfo = jd.faceInfo;
        data.imageBalloonInfo = jd.imageBalloonInfo;
        data.textBalloonInfo = jd.textBalloonInfo;
        data.headShotFaceItemName = jd.headShotItemName;
        data.headShotHairItemName = jd.headShotItemName;
        data.textBalloonItem = jd.textBalloonItem;
        data.textBalloonLayoutInfo = jd.textBalloonLayoutInfo;
        return data;
    }

    private static ContentValues getContentValues(Gson gson, StickerItemData400 data) {
        ContentValues v = new ContentValues();

        return v;
    }

    /**
     * Returns an open cursor over all rows, highest _id first, or null if the query throws; the
     * caller must close it.
     */
    public Cursor getCursor() {
        Cursor c = null;
        doLazyLoad();

        String orderBy = "_id desc";
        try {
            c = getDB().query(TABLE_NAME, null, null, null, null, null, orderBy);
        } catch (Exception ex) {
            LOG.warn(ex);
        }

        return c;
    }

    /**
     * Like getCursor, but only rows with isFavorite = 1, ordered by favoriteDate from largest to
     * smallest.
     */
    public Cursor getFavoriteCursor() {
        Cursor c = null;
        doLazyLoad();

        String orderBy = "favoriteDate desc";
        try {
            c = getDB().query(TABLE_NAME, null, "isFavorite = 1", null, null, null, orderBy);
        } catch (Exception ex) {
            LOG.warn(ex);
        }

        return c;
    }

    /**
     * Returns the cursor of rows whose stickerId matches, with no ORDER BY, or null when the query
     * throws; the caller closes it.
     */
    public Cursor getCursorByStickerId(String stickerId) {
        Cursor c = null;
        doLazyLoad();

        String selection = "stickerId= ?";
        String[] selectionArgs = new String[]{stickerId};
        try {
            c = getDB().query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        } catch (Exception ex) {
            LOG.warn(ex);
        }

        return c;
    }

    /**
     * Returns the cursor already positioned on the row with this _id, or null when no row matches
     * or the query throws. A null stickerDbId throws inside the try, is logged, and also gives
     * null.
     */
    public Cursor getCursorByStickerDbId(Long stickerDbId) {
        Cursor c = null;
        doLazyLoad();

        try {
            c = getDB().query(TABLE_NAME, null, "_id= ?", new String[]{stickerDbId.toString()}, null,
                              null, null);
            if (c.moveToFirst()) {
                return c;
            }
        } catch (Exception ex) {
            LOG.warn(ex);
        }

        return null;
    }
}
