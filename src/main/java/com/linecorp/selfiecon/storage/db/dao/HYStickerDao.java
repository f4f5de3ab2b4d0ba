/*
 * Stores sticker records in the hy_sticker_table SQLite table and reads them back as
 * StickerItemData400 objects. Every write goes through getContentValues, which copies selected
 * fields into their own columns, encrypts the two obs ids with SelfieCipher and stores the whole
 * object as JSON. Every full read goes through populateItemData, which parses that JSON and then
 * overwrites those fields from the columns. Each public method calls doLazyLoad before getDB, so
 * the database is prepared on first use. Methods returning a Cursor leave closing it to the
 * caller, while list and single-item reads close their own.
 */
package com.linecorp.selfiecon.storage.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linecorp.selfiecon.migration.StickerItemData400;
import com.linecorp.selfiecon.infra.helper.SelfieCipher;
import com.linecorp.selfiecon.storage.db.common.DBLazyLoadable;
import com.linecorp.selfiecon.storage.db.table.HYStickerTable.COLUMNS;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HYStickerDao extends BaseDao {
    /**
     * Must equal HYStickerTable.TABLE_NAME, since the schema is created under that name.
     */
    private static final String TABLE_NAME = "hy_sticker_table";

    public HYStickerDao(DBLazyLoadable lazyLoadable) {
        super(lazyLoadable);
    }

    /**
     * All deletes share one transaction: if any delete throws, endTransaction runs without
     * setTransactionSuccessful and none of the rows are removed. Keys with no matching row are
     * simply ignored.
     */
    public void delete(List<Long> deleteKeyList) {
        doLazyLoad();

        SQLiteDatabase db = getDB();
        try {
            db.beginTransaction();

            for (long key : deleteKeyList) {
                db.delete(TABLE_NAME, "_id= ?", new String[]{String.valueOf(key)});
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the row id SQLite assigns, since the values carry no _id; SQLiteDatabase.insert
     * returns -1 when the insert fails.
     */
    public long insert(StickerItemData400 saveInfo) {
        doLazyLoad();

        SQLiteDatabase db = getDB();
        long rowId = 0;
        try {
            db.beginTransaction();

            Gson gson = new Gson();
            ContentValues values = getContentValues(gson, saveInfo);
            rowId = db.insert(TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return rowId;
    }

    /**
     * Reverses the caller's list in place before inserting, so for [a, b, c] the rows go in as c,
     * b, a and the caller sees the list reversed afterwards. A single failed insert returns -1
     * without stopping the rest.
     */
    public void insert(List<StickerItemData400> list) {
        doLazyLoad();

        SQLiteDatabase db = getDB();
        try {
            db.beginTransaction();

            Gson gson = new Gson();
            Collections.reverse(list);
            for (StickerItemData400 saveInfo : list) {
                ContentValues values = getContentValues(gson, saveInfo);
                db.insert(TABLE_NAME, null, values);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Updates first and inserts only when no row matched, with _id set explicitly so the new row
     * keeps the requested key. The two steps run outside a transaction.
     */
    public void insertOrUpdate(long _id, StickerItemData400 data) {
        doLazyLoad();

        ContentValues values = getContentValues(new Gson(), data);
        values.put(COLUMNS._ID, _id);
        int result = getDB().update(TABLE_NAME, values,
                "_id= ?", new String[]{String.valueOf(_id)});
        if (result <= 0) {
            getDB().insert(TABLE_NAME, null, values);
        }
    }

    public void deleteAll() {
        doLazyLoad();
        getDB().delete(TABLE_NAME, null, null);
    }

    public long getItemCount() {
        doLazyLoad();
        String sql = String.format("select count(*) from %s", TABLE_NAME);
        SQLiteStatement stmt = getDB().compileStatement(sql);
        long itemCount = stmt.simpleQueryForLong();
        LOG.debug("hyStickerDao.getItemCount:" + itemCount);
        return itemCount;
    }

    public long getFavoriteItemCount() {
        doLazyLoad();
        // The column has INTEGER affinity, so SQLite converts the text '1' and counts the same
        // rows getFavoriteCursor selects.
        String sql = String.format("select count(*) from %s where %s = '1'",
                TABLE_NAME, COLUMNS.IS_FAVORITE);
        SQLiteStatement stmt = getDB().compileStatement(sql);
        long itemCount = stmt.simpleQueryForLong();
        LOG.debug("hyStickerDao.getFavoriteItemCount:" + itemCount);
        return itemCount;
    }

    public List<StickerItemData400> getItemList() {
        return getItemList(Integer.MAX_VALUE);
    }

    /**
     * Rows are ordered by date, newest first, and index is their position in that order. Returns
     * an empty list when the table is empty and null on any exception. A limit of 0 or less still
     * yields the first row if it is readable, because it is added before the limit is checked.
     */
    public List<StickerItemData400> getItemList(int limit) {
        doLazyLoad();

        List<StickerItemData400> list = new ArrayList<StickerItemData400>();
        Cursor cursor = null;
        String field = COLUMNS.DATE;
        String sortOrder = field + " desc";

        try {
            cursor = getDB().query(TABLE_NAME, null, null, null, null, null, sortOrder);
            if (!cursor.moveToFirst()) {
                return list;
            }

            // i counts only parsed rows: when populateItemData returns null, continue jumps to the
            // while condition, so that row gets no index and does not use up the limit. With limit
            // 2 and rows [ok, null, ok, ok], the list holds the first and third rows with index 0
            // and 1.
            int i = 0;
            do {
                StickerItemData400 saveInfo = populateItemData(cursor);
                if (saveInfo == null) {
                    continue;
                }
                saveInfo.index = i;

                list.add(saveInfo);

                i++;
            } while (cursor.moveToNext() && (i < limit));

            return list;
        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            closeCursorSafely(cursor);
        }

        return null;
    }


    /**
     * Static so a caller holding its own cursor, such as one from getCursor, can convert the
     * current row. Returns null when the JSON column is null. If anything fails after parsing, the
     * warning is logged and the partly filled object is returned.
     */
    public static StickerItemData400 populateItemData(Cursor c) {

        long rowId = c.getLong(c.getColumnIndex(COLUMNS._ID));

        StickerItemData400 saveInfo = null;

        String jsonStr = c.getString(c.getColumnIndex(COLUMNS.JSON));
        if (null != jsonStr) {
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<StickerItemData400>() {
                }.getType();
                saveInfo = gson.fromJson(jsonStr, type);

                saveInfo.id = rowId;

                saveInfo.stickerId = c.getString(c.getColumnIndex(COLUMNS.STICKER_ID));
                saveInfo.date = new Date(c.getLong(c.getColumnIndex(COLUMNS.DATE)));
                saveInfo.faceJpgURI = c.getString(c.getColumnIndex(COLUMNS.FACE_BITMAP_URI));
                saveInfo.thumbRoundedPngURI = c.getString(c.getColumnIndex(COLUMNS.THUMB_ROUNDED_URI));
                saveInfo.thumbSquaredPngURI = c.getString(c.getColumnIndex(COLUMNS.THUMB_SQUARED_URI));
                saveInfo.endJpgURI = c.getString(c.getColumnIndex(COLUMNS.END_JPG_URI));

                saveInfo.obsIdForLine = SelfieCipher.decrypt(c.getString(c.getColumnIndex(COLUMNS.OBS_ID_LINE)));
                saveInfo.obsIdForTimeline = SelfieCipher.decrypt(c
                        .getString(c.getColumnIndex(COLUMNS.OBS_ID_TIMELINE)));
                saveInfo.favoriteDate = new Date(c.getLong(c.getColumnIndex(COLUMNS.FAVORITE_DATE)));
                // Only a stored 1 reads as favorite; getContentValues writes 1 or 0.
                saveInfo.isFavorite = (c.getInt(c.getColumnIndex(COLUMNS.IS_FAVORITE)) == 1);
            } catch (Exception e) {
                LOG.warn(e);
            }

        }
        return saveInfo;
    }

    /**
     * date and favoriteDate must be non-null because getTime is called on both. _id is left out so
     * an insert gets a fresh key unless the caller adds one, as insertOrUpdate does.
     */
    private static ContentValues getContentValues(Gson gson, StickerItemData400 saveInfo) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS.STICKER_ID, saveInfo.stickerId);
        values.put(COLUMNS.DATE, saveInfo.date.getTime());
        values.put(COLUMNS.FACE_BITMAP_URI, saveInfo.faceJpgURI);
        values.put(COLUMNS.THUMB_ROUNDED_URI, saveInfo.thumbRoundedPngURI);
        values.put(COLUMNS.THUMB_SQUARED_URI, saveInfo.thumbSquaredPngURI);
        values.put(COLUMNS.END_JPG_URI, saveInfo.endJpgURI);
        values.put(COLUMNS.OBS_ID_LINE, SelfieCipher.encrypt(saveInfo.obsIdForLine));
        values.put(COLUMNS.OBS_ID_TIMELINE, SelfieCipher.encrypt(saveInfo.obsIdForTimeline));
        values.put(COLUMNS.JSON, gson.toJson(saveInfo));
        values.put(COLUMNS.FAVORITE_DATE, saveInfo.favoriteDate.getTime());
        values.put(COLUMNS.IS_FAVORITE, saveInfo.isFavorite ? 1 : 0);
        return values;

    }

    /**
     * Sorted by _id, newest insert first, unlike getItemList which sorts by date. Returns null if
     * the query throws.
     */
    public Cursor getCursor() {
        doLazyLoad();
        Cursor c = null;
        String field = COLUMNS._ID;
        String sortOrder = field + " desc";
        try {
            c = getDB().query(TABLE_NAME, null, null, null, null, null, sortOrder);
        } catch (Exception e) {
            LOG.warn(e);
        }
        return c;
    }

    /**
     * Only favorites, most recently favorited first.
     */
    public Cursor getFavoriteCursor() {
        doLazyLoad();
        Cursor c = null;
        String field = COLUMNS.FAVORITE_DATE;
        String sortOrder = field + " desc";
        try {
            c = getDB().query(TABLE_NAME, null, COLUMNS.IS_FAVORITE + " = 1",
                    null, null, null, sortOrder);
        } catch (Exception e) {
            LOG.warn(e);
        }
        return c;
    }

    /**
     * Unordered; the sticker id is bound as a selection argument.
     */
    public Cursor getCursorByStickerId(String directStickerId) {
        doLazyLoad();
        Cursor c = null;
        try {
            c = getDB().query(TABLE_NAME, null, COLUMNS.STICKER_ID + "= ?", new String[]{directStickerId},
                    null, null, null);
        } catch (Exception e) {
            LOG.warn(e);
        }
        return c;
    }


    /**
     * Returns a cursor already on the matching row, or null when there is no match or the query
     * fails.
     */
    public Cursor getCursorByStickerDbId(Long sticker_db_id) {

        doLazyLoad();

        Cursor c = null;
        try {
            c = getDB().query(TABLE_NAME, null, COLUMNS._ID + "= ?", new String[]{sticker_db_id.toString()},
                    null, null, null);
            if (!c.moveToFirst()) {
                return null;
            }
        } catch (Exception e) {
            LOG.warn(e);
            c = null;
        }
        return c;
    }

    /**
     * Returns null when no row has this key, the query fails, or populateItemData returns null;
     * the cursor is closed in each case.
     */
    public StickerItemData400 getByStickerDbId(Long sticker_db_id) {
        doLazyLoad();
        StickerItemData400 result = null;
        Cursor c = null;
        try {
            c = getDB().query(TABLE_NAME, null, COLUMNS._ID + "= ?", new String[]{String.valueOf(sticker_db_id)},
                    null, null, null);
            if (!c.moveToFirst()) {
                return result;
            }
            result = populateItemData(c);
        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    public void deleteAllObsId() {

        LOG.debug("HYStickerDao.deleteAllObsId");
        doLazyLoad();

        // Writes empty strings as they are, without passing them through SelfieCipher.encrypt.
        String sql = String.format("UPDATE %s SET %s='', %s='';",
                TABLE_NAME, COLUMNS.OBS_ID_LINE, COLUMNS.OBS_ID_TIMELINE);

        SQLiteStatement stmt = getDB().compileStatement(sql);
        stmt.executeUpdateDelete();
    }

}
