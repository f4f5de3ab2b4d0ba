/*
 * Stores saved stickers in sticker_table, one row per SaveInfo. Writes copy the key fields into
 * their own columns and also serialize the whole SaveInfo with Gson into the json column.
 * populateItem reverses this by parsing the json and then overwriting those fields from the
 * columns, so column values win over the stored json. Lists and unfiltered cursors come newest row
 * id first, and every query and write first runs doLazyLoad.
 */
package com.linecorp.lineselfie.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gsonex.Gson;
import com.google.gsonex.reflect.TypeToken;
import com.linecorp.lineselfie.android.db.common.DBLazyLoadable;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.model.save.SaveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class StickerDao extends BaseDao {

    private static final String TABLE_NAME = "sticker_table";

    public StickerDao(DBLazyLoadable loadable) {
        super(loadable);
    }

    public void delete(List<Long> deleteKeyList) {
        doLazyLoad();
        final SQLiteDatabase db = this.getDB();
        try {
            db.beginTransaction();

            // Rows are deleted one id at a time in a single transaction. An id with no row is
            // skipped silently.
            for (Long deleteKey : deleteKeyList) {
                db.delete(TABLE_NAME, "_id= ?", new String[] { String.valueOf(deleteKey.longValue()) });
            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    public void insert(List<SaveInfo> list) {
        doLazyLoad();

        final SQLiteDatabase db = this.getDB();
        try {
            db.beginTransaction();

            Gson gson = new Gson();

            // Reverses the caller's list in place, so its order changes for the caller too.
            // Inserting the last item first gives the first item the highest row id, so it leads
            // in _id desc order. Example: [a, b, c] is inserted as c, b, a, and getList returns a,
            // b, c.
            Collections.reverse(list);
            for (SaveInfo item : list) {
                final ContentValues values = getContentValues(gson, item);

                // insert returns -1 on failure instead of throwing, so a failed row does not undo
                // the others.
                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

    }

    public void insertOrUpdate(long id, SaveInfo item) {
        doLazyLoad();

        Gson gson = new Gson();
        final ContentValues values = getContentValues(gson, item);

        // Tries an update by id first. When no row matched, the same values, including the
        // explicit _id, are inserted, so the new row keeps the caller's id.
        values.put("_id", id);
        int res = getDB().update(TABLE_NAME, values, "_id= ?", new String[] { String.valueOf(id) });
        if (res <= 0) {
            getDB().insert(TABLE_NAME, null, values);
        }

    }

    public void deleteAll() {
        doLazyLoad();
        getDB().delete(TABLE_NAME, null, null);

    }

    public static StickerInfo populateItem(Cursor cursor) {
        // Reads the row at the cursor's current position, so the caller must already have moved it
        // onto a valid row.
        int stickerColumnIndex = cursor.getColumnIndex("_id");
        long rowId = cursor.getLong(stickerColumnIndex);
        SaveInfo saveInfo = null;

        String jsonString = cursor.getString(cursor.getColumnIndex("json"));
        // A null json column leaves saveInfo null. A failure while parsing or reading columns
        // leaves it null or partly filled. Either way a StickerInfo with the row id is still
        // returned.
        if (jsonString != null) {
            try {
                Gson gson = new Gson();
                saveInfo = gson.fromJson(jsonString, new TypeToken<SaveInfo>() {
                }.getType());

                // 필수 값들이 업데이트 시 수정되서 매번 업데이트 해주어야 할때가 있다.(정책상 json스트링을 건드리고 싶지 않은 경우)
                saveInfo.stickerSetId = cursor.getString(cursor.getColumnIndex("stickerSetId"));
                saveInfo.stickerId = cursor.getString(cursor.getColumnIndex("stickerId"));
                saveInfo.date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
                saveInfo.faceJpgURI = cursor.getString(cursor.getColumnIndex("faceBitmapURI"));
                saveInfo.thumbRoundedPngURI = cursor.getString(cursor.getColumnIndex("thumbURI"));
                saveInfo.thumbSquaredPngURI = cursor.getString(cursor.getColumnIndex("thumbSquaredURI"));
                saveInfo.endJpgURI = cursor.getString(cursor.getColumnIndex("endJpgURI"));
                saveInfo.obsId = cursor.getString(cursor.getColumnIndex("obsId"));

                // A stored 0 becomes the epoch date rather than null. isFavorite is true only for
                // the stored value 1.
                saveInfo.favoriteDate = new Date(cursor.getLong(cursor.getColumnIndex("favoriteDate")));
                saveInfo.isFavorite = (cursor.getInt(cursor.getColumnIndex("isFavorite")) == 1);

            } catch (Exception e) {
                LOG.warn(e);
            }
        }

        return new StickerInfo(rowId, saveInfo);
    }

    public List<StickerInfo> getList() {
        // Integer.MAX_VALUE acts as no limit.
        return getList(Integer.MAX_VALUE);
    }

    public List<StickerInfo> getList(int count) {

        doLazyLoad();

        List<StickerInfo> list = new ArrayList<StickerInfo>();

        Cursor cursor = null;
        try {
            final String sortOrder = "_id desc";
            cursor = getDB().query(TABLE_NAME, null, null, null, null, null, sortOrder);

            // An empty table returns an empty list, but any exception returns null instead.
            if (false == cursor.moveToFirst()) {
                return list;
            }
            int i = 0;
            while (true) {
                StickerInfo sticker = populateItem(cursor);
                list.add(sticker);

                i++;
                // count is checked only after adding a row, so a count of 0 or less still returns
                // one row. Example: a count of 3 over five rows stops after the third item, with i
                // at 3.
                if (false == cursor.moveToNext() || i >= count) {
                    break;
                }
            }
        } catch (Exception e) {
            LOG.warn(e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    private static ContentValues getContentValues(Gson gson, SaveInfo item) {
        final ContentValues values = new ContentValues();

        values.put("stickerSetId", item.stickerSetId);
        values.put("stickerId", item.stickerId);
        // date and favoriteDate must be non-null, because getTime is called on them. The full
        // object is also serialized below, alongside these columns.
        values.put("date", item.date.getTime());
        values.put("faceBitmapURI", item.faceJpgURI);
        values.put("thumbURI", item.thumbRoundedPngURI);
        values.put("thumbSquaredURI", item.thumbSquaredPngURI);
        values.put("endJpgURI", item.endJpgURI);
        values.put("obsId", item.obsId);

        String jsonString = gson.toJson(item);
        values.put("json", jsonString);

        values.put("favoriteDate", item.favoriteDate.getTime());
        values.put("isFavorite", item.isFavorite ? 1 : 0);
        return values;
    }

    public Cursor getCursor() {
        doLazyLoad();

        Cursor cursor = null;
        try {
            String order = "_id desc";
            // The caller owns the returned cursor and must close it. It is null if the query
            // threw.
            cursor = getDB().query(TABLE_NAME, null, null, null, null, null, order);

        } catch (Exception e) {
            LOG.warn(e);
        }

        return cursor;

    }

    public Cursor getFavoriteCursor() {
        doLazyLoad();

        Cursor cursor = null;
        try {
            String order = "favoriteDate desc";
            // Only rows flagged 1, with the most recently favorited first.
            cursor = getDB().query(TABLE_NAME, null, "isFavorite = 1", null, null, null, order);

        } catch (Exception e) {
            LOG.warn(e);
        }

        return cursor;
    }

    public Cursor getCursorByStickerId(String stickerId) {
        doLazyLoad();

        final String sql = "stickerId= ?";
        final String args[] = new String[] { stickerId };

        Cursor cursor = null;
        try {
            // No sort order is given, so matching rows come in whatever order SQLite returns. The
            // result is null on error, and the caller closes it.
            cursor = getDB().query(TABLE_NAME, null, sql, args, null, null, null);

        } catch (Exception e) {
            LOG.warn(e);
        }
        return cursor;
    }

    public Cursor getCursorByStickerDbId(Long stickerDbId) {
        doLazyLoad();

        Cursor cursor = null;
        try {
            cursor = getDB().query(TABLE_NAME, null, "_id= ?", new String[] { stickerDbId.toString() }, null, null, null);

            // Unlike the other cursor getters, this one returns null when no row matches. On a
            // match it hands back the cursor already on its row, still open for the caller to
            // close.
            if (false == cursor.moveToFirst()) {
                return null;
            }

        } catch (Exception e) {
            LOG.warn(e);
            cursor = null;
        }
        return cursor;
    }

    public StickerInfo getByStickerDbId(Long stickerDbId) {
        doLazyLoad();

        StickerInfo sticker = null;
        Cursor cursor = null;

        try {
            cursor = getDB().query(TABLE_NAME, null, "_id= ?", new String[] { stickerDbId.toString() }, null, null, null);

            if (false == cursor.moveToFirst()) {
                return null;
            }
            // Parsed while the cursor is open. The finally block closes it on every path,
            // including the early null return.
            sticker = StickerDao.populateItem(cursor);

        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return sticker;
    }
}
