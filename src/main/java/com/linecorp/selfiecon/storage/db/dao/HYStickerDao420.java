/*
 * Stores sticker records in two SQLite tables: a basic table with plain columns (sticker id,
 * dates, image URIs, favorite flag and two obs ids passed through SelfieCipher), and a detail
 * table holding the whole item as Gson JSON plus its face data list, linked to the basic row by
 * basicDbid equal to the basic row's _id. Writes build the values for both rows with the two
 * private builders and run inside one transaction, so a pair of rows is kept or rolled back
 * together. Reads load the basic row, then its detail row, and merge them so that the basic
 * columns win. Every public query or write method calls doLazyLoad before getDB, directly or
 * through an overload, and new methods must keep that order.
 */
package com.linecorp.selfiecon.storage.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.core.model.StickerItemFaceData;
import com.linecorp.selfiecon.infra.helper.SelfieCipher;
import com.linecorp.selfiecon.storage.db.common.DBLazyLoadable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Table names are fixed constants, and each basic row is expected to have exactly one detail row
 * whose basicDbid equals its _id; most reads treat a missing detail row as no result.
 */
public class HYStickerDao420 extends BaseDao {
    private static final String SINGLE_TABLE_NAME = "hy_sticker_detail_static_table";
    private static final String BASIC_TABLE_NAME = "hy_sticker_basic_table";

    public HYStickerDao420(DBLazyLoadable dbLazyLoadable) {
        super(dbLazyLoadable);
    }

    /**
     * Inserts the basic row first because the detail row needs its generated _id; returns that id,
     * or -1 when the basic insert itself fails (SQLiteDatabase.insert reports errors as -1).
     */
    public long insert(StickerItemData saveInfo) {
        long insertId = -1;
        doLazyLoad();
        SQLiteDatabase db = getDB();
        try {
            db.beginTransaction();

            Gson gson = new Gson();
            ContentValues basicValues = getBasicContentValues(gson, saveInfo);
            insertId = db.insert(BASIC_TABLE_NAME, null, basicValues);
            LOG.debug("insert to basic ok: " + insertId);

            // insert to detail table
            ContentValues detailSingleValeus = getDetailStaticContentValues(gson, saveInfo, insertId);
            long detailInsertResultId = db.insert(SINGLE_TABLE_NAME, null, detailSingleValeus);
            LOG.debug("insert to detail : " + detailInsertResultId);
            // Leaving without setTransactionSuccessful makes endTransaction in finally roll back
            // both inserts.
            if (detailInsertResultId <= 0) {
                return insertId;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // it means Transaction rollback;
            LOG.error("insert " + saveInfo.stickerId + " rollback!!");
            LOG.error(e);
        } finally {
            db.endTransaction();
        }
        return insertId;
    }

    /**
     * Inserts all items in one transaction, so a single failed detail insert drops the whole
     * batch.
     */
    public void insert(List<StickerItemData> saveInfoList) {
        doLazyLoad();
        SQLiteDatabase db = getDB();
        try {
            db.beginTransaction();

            boolean fail = false;
            Gson gson = new Gson();

            // Collections.reverse works in place, so the caller's list stays reversed after the
            // call and items are written last-first; with three items A, B, C, C gets the lowest
            // new _id and A the highest.
            Collections.reverse(saveInfoList);
            for (StickerItemData saveInfo : saveInfoList) {
                ContentValues basicValues = getBasicContentValues(gson, saveInfo);
                long insertId = db.insert(BASIC_TABLE_NAME, null, basicValues);
                LOG.debug("insert to basic ok: " + insertId);

                // insert to detail table
                ContentValues detailSingleValeus = getDetailStaticContentValues(gson, saveInfo, insertId);
                long detailInsertResultId = db.insert(SINGLE_TABLE_NAME, null, detailSingleValeus);
                LOG.debug("insert to detail ok: " + detailInsertResultId);
                if (detailInsertResultId == -1) {
                    fail = true;
                    break;
                }
            }
            if (!fail) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            // it means Transaction rollback;
            LOG.error("insert list rollback!!");
            LOG.error(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites the basic row with _id equal to keyId and its detail row; returns the number of
     * affected rows from the last update that ran, 0 when the key is not found, and lets
     * exceptions propagate since there is no catch.
     */
    public int update(long keyId, StickerItemData saveInfo) {
        int updateResultId = -1;
        doLazyLoad();
        SQLiteDatabase db = getDB();
        try {
            db.beginTransaction();

            Gson gson = new Gson();
            ContentValues values = getBasicContentValues(gson, saveInfo);
            values.put("_id", keyId);
            updateResultId = db.update(BASIC_TABLE_NAME, values, "_id= ?", new String[]{String.valueOf(keyId)});
            // A return here skips setTransactionSuccessful, so nothing done in this transaction is
            // kept.
            if (updateResultId <= 0) {
                return updateResultId;
            }

            ContentValues detailValues = getDetailStaticContentValues(gson, saveInfo, keyId);
            updateResultId = db.update(SINGLE_TABLE_NAME, detailValues, "basicDbid= ?", new String[]{String.valueOf(keyId)});
            // If the basic row matched but no detail row did, the basic change is rolled back too
            // and 0 is returned.
            if (updateResultId <= 0) {
                return updateResultId;
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return updateResultId;
    }

    /**
     * Any result of 0 or less from update falls back to insert, which creates a new row with a
     * fresh _id; the id argument is not reused for the new row.
     */
    public void insertOrUpdate(long id, StickerItemData saveInfo) {
        doLazyLoad();
        int result = update(id, saveInfo);
        if (result <= 0) {
            insert(saveInfo);
        }
    }

    /**
     * Deletes each key's detail row before its basic row, all in one transaction; the first key
     * missing either row stops the loop and rolls back every delete in the batch.
     */
    public void delete(List<Long> deleteKeyList) {
        doLazyLoad();
        SQLiteDatabase db = getDB();
        try {
            db.beginTransaction();
            int result = 0;
            for (long key : deleteKeyList) {
                result = db.delete(SINGLE_TABLE_NAME, "basicDbid= ?",
                        new String[]{String.valueOf(key)});
                if (result == 0) {
                    LOG.debug("delete basic fail:" + key);
                    break;
                }
                result = db.delete(BASIC_TABLE_NAME, "_id= ?",
                        new String[]{String.valueOf(key)});
                if (result == 0) {
                    LOG.debug("delete detail fail:" + key);
                    break;
                }
            }
            // result holds only the last delete's count; an empty list leaves it 0, so nothing is
            // committed, which changes nothing.
            if (result > 0) {
                db.setTransactionSuccessful();
            } else {
                LOG.info("delete deleteKeyList rollback!!");
            }
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Runs two separate deletes with no transaction, detail table first.
     */
    public void deleteAll() {
        doLazyLoad();
        getDB().delete(SINGLE_TABLE_NAME, null, null);
        getDB().delete(BASIC_TABLE_NAME, null, null);
    }

    public long getItemCount() {
        doLazyLoad();
        final SQLiteDatabase database = getDB();
        final String sql = String.format("select count(*) from %s", BASIC_TABLE_NAME);
        final SQLiteStatement statement = database.compileStatement(sql);

        final long count = statement.simpleQueryForLong();
        LOG.debug("hyStickerDao.getItemCount:" + count);

        return count;
    }

    /**
     * isFavorite is written as 1 or 0 by getBasicContentValues, so this counts rows whose flag is
     * set.
     */
    public long getFavoriteItemCount() {
        doLazyLoad();
        final SQLiteDatabase database = getDB();
        final String sql = String.format("select count(*) from %s where %s = '1'",
                BASIC_TABLE_NAME, "isFavorite");
        final SQLiteStatement statement = database.compileStatement(sql);

        final long count = statement.simpleQueryForLong();
        LOG.debug("hyStickerDao.getFavoriteItemCount:" + count);
        return count;
    }

    public List<StickerItemData> getItemList() {
        return getItemList(Integer.MAX_VALUE);
    }

    /**
     * Returns up to max items ordered newest first by the date column, each with index set to its
     * position in the list; returns null when any sticker lacks a detail row or any exception
     * occurs, and an empty list when the basic table is empty.
     */
    public List<StickerItemData> getItemList(int max) {
        doLazyLoad();
        List<StickerItemData> listStickerItemData = new ArrayList<StickerItemData>();
        Cursor cursor = null;
        String sortOrder = "date desc";
        try {
            cursor = getDB().query(BASIC_TABLE_NAME, null, null,
                    null, null, null, sortOrder);

            if (!cursor.moveToFirst()) {
                return listStickerItemData;
            }

            int index = 0;
            do {
                // Each basic row triggers its own detail query, so reading n stickers costs n plus
                // one queries.
                StickerItemData itemData = populateItemBasicData(cursor, null);
                long dbId = cursor.getLong(cursor.getColumnIndex("_id"));
                Cursor detailCursor = null;
                try {
                    detailCursor = getDB().query(SINGLE_TABLE_NAME, null, "basicDbid= ?",
                            new String[]{String.valueOf(dbId)}, null, null, null);
                    // a sticker without a detail row makes the whole list invalid
                    if (!detailCursor.moveToFirst()) {
                        return null;
                    }
                    itemData = populateItemDetailData(detailCursor, itemData);
                    itemData.index = index;
                    listStickerItemData.add(itemData);
                } finally {
                    closeCursorSafely(detailCursor);
                }
                index++;
            } while (cursor.moveToNext() && index < max);
            return listStickerItemData;

        } catch (Exception e) {
            LOG.warn(e);
            return null;
        } finally {
            closeCursorSafely(cursor);
        }
    }

    /**
     * Returns the merged item for one basic _id, or null if either row is missing or a query
     * fails.
     */
    public StickerItemData getStickerDetailSingle(long stickerDbId) {
        doLazyLoad();
        Cursor basicCursor = null;
        Cursor detailCursor = null;
        try {
            basicCursor = getDB().query(BASIC_TABLE_NAME, null, "_id= ?",
                    new String[]{String.valueOf(stickerDbId)}, null, null, null);

            // select basic
            StickerItemData resultData;
            if (basicCursor.moveToFirst()) {
                resultData = populateItemBasicData(basicCursor, null);
            } else {
                return null;
            }

            // select detail,
            detailCursor = getDB().query(SINGLE_TABLE_NAME, null, "basicDbid= ?",
                    new String[]{String.valueOf(stickerDbId)}, null, null, null);

            if (detailCursor.moveToFirst()) {
                resultData = populateItemDetailData(detailCursor, resultData);
            } else {
                return null;
            }
            return resultData;
        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            closeCursorSafely(basicCursor);
            closeCursorSafely(detailCursor);
        }
        return null;
    }

    /**
     * Builds the item from basic columns only; the two obs id columns are passed through
     * SelfieCipher.decrypt, mirroring the encrypt calls in getBasicContentValues.
     */
    private static StickerItemData populateItemBasicData(Cursor cursor, StickerItemData itemData) {
        long dbId = cursor.getLong(cursor.getColumnIndex("_id"));

        if (itemData == null) {
            itemData = new StickerItemData();
        }

        itemData.id = dbId;
        itemData.stickerId = cursor.getString(cursor.getColumnIndex("stickerId"));
        // Dates are stored as epoch milliseconds, so a stored 0 reads back as the epoch start, not
        // null.
        itemData.date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
        itemData.thumbSquaredPngURI = cursor.getString(cursor.getColumnIndex("thumbURI"));
        itemData.endJpgURI = cursor.getString(cursor.getColumnIndex("endJpgURI"));
        itemData.obsIdForLine = SelfieCipher.decrypt(cursor.getString(cursor.getColumnIndex("obsIdForLine")));
        itemData.obsIdForTimeline = SelfieCipher.decrypt(cursor.getString(cursor.getColumnIndex("obsIdForTimeine")));
        itemData.favoriteDate = new Date(cursor.getLong(cursor.getColumnIndex("favoriteDate")));
        itemData.isFavorite = cursor.getInt(cursor.getColumnIndex("isFavorite")) == 1;
        return itemData;
    }

    /**
     * Returns a new object parsed from the json column rather than filling itemData, or null when
     * json is null or parsing fails; callers must use the returned value.
     */
    private static StickerItemData populateItemDetailData(Cursor cursor, StickerItemData itemData) {
        cursor.getLong(cursor.getColumnIndex("_id"));
        String jsonString = cursor.getString(cursor.getColumnIndex("json"));
        String faceUrlString = cursor.getString(cursor.getColumnIndex("faceDataListJson"));
        StickerItemData detailData = null;
        if (jsonString != null)
            try {
                Gson gson = new Gson();
                detailData = gson.fromJson(jsonString, StickerItemData.class);
                // faceDataList is replaced from its own column, so it overrides whatever list the
                // full json held.
                detailData.faceDataList = gson.fromJson(faceUrlString,
                        new TypeToken<List<StickerItemFaceData>>() {
                        }.getType());

                // Copies each of the nine basic fields over the values parsed from json, so the
                // basic table decides them; this is how favorite changes made through update show
                // up on read.
                if (itemData != null) {
                    detailData.id = itemData.id;
                    detailData.stickerId = itemData.stickerId;
                    detailData.date = itemData.date;
                    detailData.thumbSquaredPngURI = itemData.thumbSquaredPngURI;
                    detailData.endJpgURI = itemData.endJpgURI;
                    detailData.obsIdForLine = itemData.obsIdForLine;
                    detailData.obsIdForTimeline = itemData.obsIdForTimeline;
                    detailData.favoriteDate = itemData.favoriteDate;
                    detailData.isFavorite = itemData.isFavorite;
                }
            } catch (Exception e) {
                LOG.warn(e);
            }
        return detailData;
    }

    /**
     * date and favoriteDate must be non-null because getTime is called on both.
     */
    private static ContentValues getBasicContentValues(Gson gson, StickerItemData itemData) {
        ContentValues values = new ContentValues();
        values.put("stickerId", itemData.stickerId);
        values.put("date", itemData.date.getTime());
        values.put("thumbURI", itemData.thumbSquaredPngURI);
        values.put("endJpgURI", itemData.endJpgURI);
        values.put("obsIdForLine", SelfieCipher.encrypt(itemData.obsIdForLine));
        values.put("obsIdForTimeine", SelfieCipher.encrypt(itemData.obsIdForTimeline));
        values.put("favoriteDate", itemData.favoriteDate.getTime());
        values.put("isFavorite", itemData.isFavorite ? 1 : 0);
        return values;
    }

    /**
     * The json column holds the whole item as Gson writes it, basic fields included, but reads
     * overwrite those fields from the basic row.
     */
    private static ContentValues getDetailStaticContentValues(Gson gson, StickerItemData itemData, long basicDbId) {
        ContentValues values = new ContentValues();
        values.put("basicDbid", basicDbId);
        values.put("stickerId", itemData.stickerId);

        String faceUrlString = gson.toJson(itemData.faceDataList);
        values.put("faceDataListJson", faceUrlString);
        LOG.debug("insert faceUriString:" + faceUrlString);

        String jsonString = gson.toJson(itemData);
        values.put("json", jsonString);
        LOG.debug("insert jsonString:" + jsonString);
        return values;
    }

    /**
     * Same lookup and null rules as getStickerDetailSingle, with the detail cursor closed in its
     * own inner finally block.
     */
    public StickerItemData getByStickerDbId(Long stickerDbId) {
        doLazyLoad();
        Cursor basicCursor = null;
        Cursor detailCursor = null;
        try {
            basicCursor = getDB().query(BASIC_TABLE_NAME, null, "_id= ?",
                    new String[]{String.valueOf(stickerDbId)}, null, null, null);

            // select basic
            StickerItemData resultData;
            if (basicCursor.moveToFirst()) {
                resultData = populateItemBasicData(basicCursor, null);
            } else {
                return null;
            }

            // select detail,
            try {
                detailCursor = getDB().query(SINGLE_TABLE_NAME, null, "basicDbid= ?",
                        new String[]{String.valueOf(stickerDbId)}, null, null, null);

                if (detailCursor.moveToFirst()) {
                    resultData = populateItemDetailData(detailCursor, resultData);
                } else {
                    return null;
                }
                return resultData;
            } finally {
                closeCursorSafely(detailCursor);
            }

        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            if (basicCursor != null) {
                basicCursor.close();
            }
        }
        return null;
    }

    /**
     * Sets both obs id columns to empty strings for every row directly in SQL, without passing
     * them through SelfieCipher.encrypt; populateItemBasicData will still decrypt whatever is
     * stored.
     */
    public void deleteAllObsId() {
        LOG.debug("HYStickerDao.deleteAllObsId");
        doLazyLoad();
        final SQLiteDatabase database = getDB();
        final String sql = String.format("UPDATE %s SET %s='', %s='';", BASIC_TABLE_NAME, "obsIdForLine", "obsIdForTimeine");
        final SQLiteStatement statement = database.compileStatement(sql);
        statement.executeUpdateDelete();
    }
}
