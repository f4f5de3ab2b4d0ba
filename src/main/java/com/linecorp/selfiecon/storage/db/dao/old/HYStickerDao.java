/*
 * Stores StickerItemData400 records in the single SQLite table hy_sticker_table, one row per
 * sticker, keyed by its _id. Writes go through getContentValues, which copies selected fields into
 * their own columns and also stores the whole object as Gson JSON in the json column. Reads go
 * through populateItemData, which rebuilds the object from that JSON and then overwrites it with
 * the column values. Every public method except the two getItemList overloads calls doLazyLoad
 * before touching getDB; the one-argument getItemList does it and the no-argument one delegates to
 * it. Methods returning a Cursor leave it open for the caller, while list and single-item reads
 * close theirs.
 */
package com.linecorp.selfiecon.storage.db.dao.old;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linecorp.selfiecon.infra.helper.SelfieCipher;
import com.linecorp.selfiecon.migration.StickerItemData400;
import com.linecorp.selfiecon.storage.db.common.DBLazyLoadable;
import com.linecorp.selfiecon.storage.db.dao.BaseDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HYStickerDao extends BaseDao
{
    private static final String TABLE_NAME = "hy_sticker_table";
    
    public HYStickerDao(DBLazyLoadable dbLazyLoadable)
    {
        super(dbLazyLoadable);
    }

    /*
     * delete
     */
    public void delete(List<Long> deleteKeyList)
    {
        // All keys are deleted inside one transaction, so if any delete throws, none of the rows
        // are removed. A key with no matching row only makes delete return 0 and is passed over.
        doLazyLoad();
        SQLiteDatabase db = getDB();
        try
        {
            db.beginTransaction();
            for (long key : deleteKeyList)
            {
                db.delete(TABLE_NAME, "_id= ?", new String[] { String.valueOf(key) });
            }

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }
    
    /*
     * insert
     */
    public long insert(StickerItemData400 stickerItemData)
    {
        // The insert runs in a transaction; db.insert gives the new row's _id, or -1 when the
        // insert fails, and that value is returned unchanged.
        doLazyLoad();
        long id;
        SQLiteDatabase db = getDB();
        try
        {
            db.beginTransaction();

            Gson gson = new Gson();
            ContentValues values = getContentValues(gson, stickerItemData);
            id = db.insert(TABLE_NAME, null, values);

            db.setTransactionSuccessful();

        }
        finally
        {
            db.endTransaction();
        }
        return id;
    }
    
    public void insert(List<StickerItemData400> stickerItemDataList)
    {
        doLazyLoad();
        SQLiteDatabase db = getDB();
        try
        {
            db.beginTransaction();

            Gson gson = new Gson();

            // Reverses the caller's list in place before inserting, so the last element gets the
            // lowest _id. With [A, B, C], C, B and A are inserted in that order, and getCursor's
            // "_id desc" then lists A first.
            Collections.reverse(stickerItemDataList);

            for (StickerItemData400 stickerItemData : stickerItemDataList)
            {
                ContentValues values = getContentValues(gson, stickerItemData);

                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }
    
    /**
     * Tries an update of the row with this _id first and inserts only when no row matched. Because
     * _id is also put into the values, an inserted row keeps the given id rather than receiving a
     * new one.
     */
    public void insertOrUpdate(long stickerItemDbId, StickerItemData400 stickerItemData)
    {

        doLazyLoad();
        int result;
        Gson gson = new Gson();
        ContentValues values = getContentValues(gson, stickerItemData);

        values.put("_id", stickerItemDbId);
        result = getDB().update(TABLE_NAME, values, "_id= ?", new String[] { String.valueOf(stickerItemDbId) });

        if (result <= 0)
        {
            getDB().insert(TABLE_NAME, null, values);
        }
    }

    /*
     * delete
     */
    public void deleteAll()
    {
        // Removes every row in one statement.
        doLazyLoad();
        getDB().delete(TABLE_NAME, null, null);
    }
    
    /*
     * query
     */
    public long getItemCount()
    {
        doLazyLoad();
        long count;
        // Counts every row with one compiled statement; simpleQueryForLong reads the single count
        // value.
        String countQuery = String.format("select count(*) from %s", TABLE_NAME);
        SQLiteStatement statement = getDB().compileStatement(countQuery);
        count = statement.simpleQueryForLong();
        LOG.debug("hyStickerDao.getItemCount:" + count);
        return count;
    }
    
    public long getFavoriteItemCount()
    {
        doLazyLoad();
        long count;
        // getContentValues stores isFavorite as 1 or 0, so this counts the favorited rows.
        String countQuery = String.format("select count(*) from %s where %s = '1'", TABLE_NAME, "isFavorite");
        SQLiteStatement statement = getDB().compileStatement(countQuery);
        count = statement.simpleQueryForLong();
        LOG.debug("hyStickerDao.getFavoriteItemCount:" + count);
        return count;
    }
    
    public List<StickerItemData400> getItemList()
    {
        return getItemList(Integer.MAX_VALUE);
    }
    
    /**
     * Reads rows newest-first by the date column and stops after maxCount decoded items. Returns
     * an empty list when the table is empty and null when the query or a cursor read throws.
     */
    public List<StickerItemData400> getItemList(int maxCount)
    {
        doLazyLoad();
        List<StickerItemData400> list = new ArrayList<StickerItemData400>();
        Cursor cursor = null;
        StickerItemData400 stickerItemData;
        String orderBy = "date desc";

        try
        {
            cursor = getDB().query(TABLE_NAME, null, null, null, null, null, orderBy);

            if (!cursor.moveToFirst())
            {
                return list;
            }

            int count = 0;
            do
            {
                stickerItemData = populateItemData(cursor);
                // Rows whose json is null or fails to parse come back null and are skipped.
                // continue in a do-while jumps to the loop condition, so the cursor still
                // advances, and count is not incremented. Rows A, bad, B therefore give A index 0
                // and B index 1.
                if (stickerItemData == null)
                {
                    continue;
                }
                stickerItemData.index = count;

                list.add(stickerItemData);

                count++;
            }
            while (cursor.moveToNext() && count < maxCount);
            return list;
        }
        catch (Exception e)
        {
            LOG.warn(e);
        }
        finally
        {
            closeCursorSafely(cursor);
        }
        return null;
    }
    
    /**
     * Static, so callers holding a cursor from getCursor or the other cursor methods can decode
     * its current row. The JSON gives the base object; the dedicated columns then override id,
     * stickerId, dates, URIs, the decrypted obs ids and isFavorite. Returns null when json is null
     * or Gson throws. An exception after parsing is logged, and the partly filled object is still
     * returned.
     */
    public static StickerItemData400 populateItemData(Cursor cursor)
    {
        long stickerItemDbId = cursor.getLong(cursor.getColumnIndex("_id"));

        StickerItemData400 stickerItemData = null;
        String jsonString = cursor.getString(cursor.getColumnIndex("json"));

        if (jsonString != null)
        {
            try
            {
                Gson gson = new Gson();
                stickerItemData = gson.fromJson(jsonString, new TypeToken<StickerItemData400>() {}.getType());

                stickerItemData.id = stickerItemDbId;
                stickerItemData.stickerId = cursor.getString(cursor.getColumnIndex("stickerId"));

                stickerItemData.date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
                stickerItemData.faceJpgURI = cursor.getString(cursor.getColumnIndex("faceBitmapURI"));

                stickerItemData.thumbRoundedPngURI = cursor.getString(cursor.getColumnIndex("thumbURI"));
                stickerItemData.thumbSquaredPngURI = cursor.getString(cursor.getColumnIndex("thumbSquaredURI"));
                stickerItemData.endJpgURI = cursor.getString(cursor.getColumnIndex("endJpgURI"));

                stickerItemData.obsIdForLine = SelfieCipher.decrypt(cursor.getString(cursor.getColumnIndex("obsIdForLine")));
                stickerItemData.obsIdForTimeline = SelfieCipher.decrypt(cursor.getString(cursor.getColumnIndex("obsIdForTimeine")));

                stickerItemData.favoriteDate = new Date(cursor.getLong(cursor.getColumnIndex("favoriteDate")));
                // Any stored value other than 1 reads as false.
                stickerItemData.isFavorite = cursor.getInt(cursor.getColumnIndex("isFavorite")) == 1 ? true : false;
            }
            catch (Exception e)
            {
                LOG.warn(e);
            }
        }
        return stickerItemData;
    }

    /**
     * date and favoriteDate must be non-null, because getTime is called on them directly. The obs
     * ids are stored through SelfieCipher.encrypt. _id is not included, so insert lets the
     * database assign it.
     */
    private static ContentValues getContentValues(Gson gson, StickerItemData400 stickerItemData)
    {
        ContentValues values = new ContentValues();
        values.put("stickerId", stickerItemData.stickerId);
        values.put("date", stickerItemData.date.getTime());

        values.put("faceBitmapURI", stickerItemData.faceJpgURI);
        values.put("thumbURI", stickerItemData.thumbRoundedPngURI);
        values.put("thumbSquaredURI", stickerItemData.thumbSquaredPngURI);

        values.put("endJpgURI", stickerItemData.endJpgURI);
        values.put("obsIdForLine", SelfieCipher.encrypt(stickerItemData.obsIdForLine));
        values.put("obsIdForTimeine", SelfieCipher.encrypt(stickerItemData.obsIdForTimeline));

        // The json column holds the whole serialized object, including fields that also have their
        // own columns; populateItemData overwrites those from the columns on read.
        values.put("json", gson.toJson(stickerItemData));

        values.put("favoriteDate", stickerItemData.favoriteDate.getTime());
        values.put("isFavorite", stickerItemData.isFavorite ? 1 : 0);
        return values;
    }
    
    /**
     * Returns an open cursor over all rows, highest _id first, or null if the query throws. The
     * order is by _id, not by date as in getItemList.
     */
    public Cursor getCursor()
    {
        doLazyLoad();
        Cursor cursor = null;
        String orderBy = "_id desc";

        try
        {
            cursor = getDB().query(TABLE_NAME, null, null, null, null, null, orderBy);
        }
        catch (Exception e)
        {
            LOG.warn(e);
        }

        return cursor;
    }
    
    /**
     * Returns only rows stored with isFavorite 1, most recently favorited first.
     */
    public Cursor getFavoriteCursor()
    {
        doLazyLoad();
        Cursor cursor = null;
        String selection = "isFavorite = 1";
        String orderBy = "favoriteDate desc";

        try
        {
            cursor = getDB().query(TABLE_NAME, null, selection, null, null, null, orderBy);
        }
        catch (Exception e)
        {
            LOG.warn(e);
        }

        return cursor;
    }
    
    /**
     * Several rows may share a stickerId, and they come back in no set order because orderBy is
     * null.
     */
    public Cursor getCursorByStickerId(String stickerId)
    {
        doLazyLoad();
        Cursor cursor = null;
        String selection = "stickerId= ?";
        String[] selectionArgs = { stickerId };
        String orderBy = null;

        try
        {
            cursor = getDB().query(TABLE_NAME, null, selection, selectionArgs, null, null, orderBy);
        }
        catch (Exception e)
        {
            LOG.warn(e);
        }

        return cursor;
    }

    /**
     * Unlike the other cursor methods, this returns null, after closing the cursor, when no row
     * has this _id. A returned cursor is already positioned on its first row. A null stickerDbId
     * throws inside the try and also yields null.
     */
    public Cursor getCursorByStickerDbId(Long stickerDbId)
    {
        doLazyLoad();
        Cursor cursor = null;
        String selection = "_id= ?";
        String orderBy = null;

        try
        {
            String[] selectionArgs = { stickerDbId.toString() };
            cursor = getDB().query(TABLE_NAME, null, selection, selectionArgs, null, null, orderBy);

            if (!cursor.moveToFirst())
            {
                closeCursorSafely(cursor);
                return null;
            }
        }
        catch (Exception e)
        {
            LOG.warn(e);
            cursor = null;
        }

        return cursor;
    }

    /**
     * Returns the decoded row, or null when no row matches or reading fails. The finally closes
     * the cursor on every path, including the early return.
     */
    public StickerItemData400 getByStickerDbId(Long stickerDbId)
    {
        doLazyLoad();
        StickerItemData400 stickerItemData = null;
        Cursor cursor = null;
        String selection = "_id= ?";
        String[] selectionArgs = { String.valueOf(stickerDbId) };
        String orderBy = null;

        try
        {
            cursor = getDB().query(TABLE_NAME, null, selection, selectionArgs, null, null, orderBy);

            if (!cursor.moveToFirst())
            {
                return null;
            }
            stickerItemData = populateItemData(cursor);
        }
        catch (Exception e)
        {
            LOG.warn(e);
        }
        finally
        {
            closeCursorSafely(cursor);
        }

        return stickerItemData;
    }
    
    public void deleteAllObsId()
    {
        LOG.debug("HYStickerDao.deleteAllObsId");

        doLazyLoad();
        // Blanks both obs id columns on every row with a single UPDATE. The empty strings are
        // written as-is rather than through SelfieCipher.encrypt.
        String queryString = String.format("UPDATE %s SET %s='', %s='';", TABLE_NAME, "obsIdForLine",
                "obsIdForTimeine");
        SQLiteStatement statement = getDB().compileStatement(queryString);
        statement.executeUpdateDelete();
    }
}
