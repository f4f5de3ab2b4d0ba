/*
 * Defines the SQLite schema for the sticker table and the column names the sticker DAO reads and
 * writes. populate drops any existing table before creating it, so calling it erases all stored
 * stickers.
 */
package com.linecorp.selfiecon.storage.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.linecorp.selfiecon.storage.db.common.PopulatableTable;

import jp.quatenex.android.commons.lang.LogObject;

public class HYStickerTable implements PopulatableTable {

    private static final LogObject LOG = new LogObject("database");
    public static final String TABLE_NAME = "hy_sticker_table";

    @Override
    public void populate(SQLiteDatabase db) {

        String sql = null;

        sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sql);
        // _id is INTEGER PRIMARY KEY, so SQLite assigns it when an insert omits it. Only the two
        // obs id columns accept null; an insert missing any other column fails.
        sql = "CREATE TABLE " + TABLE_NAME + " ("
                + COLUMNS._ID + " INTEGER PRIMARY KEY, " + COLUMNS.STICKER_ID + " TEXT NOT NULL,"
                + COLUMNS.DATE + " LONG NOT NULL," + COLUMNS.FACE_BITMAP_URI + " TEXT NOT NULL,"
                + COLUMNS.THUMB_ROUNDED_URI + " TEXT NOT NULL," + COLUMNS.THUMB_SQUARED_URI + " TEXT NOT NULL,"
                + COLUMNS.END_JPG_URI + " TEXT NOT NULL," + COLUMNS.OBS_ID_LINE + " TEXT," + COLUMNS.OBS_ID_TIMELINE + " TEXT," + COLUMNS.JSON
                + " TEXT NOT NULL," + COLUMNS.FAVORITE_DATE + " LONG NOT NULL," + COLUMNS.IS_FAVORITE + " INTEGER NOT NULL" + ");";
        db.execSQL(sql);
    }


    @Override
    public String toString() {
        return TABLE_NAME;
    }


    /**
     * These strings are the SQL column names used by both the schema and the DAO queries. _ID
     * comes from BaseColumns as "_id", matching the DAO's literal where clauses.
     */
    public static class COLUMNS implements BaseColumns {
        public static final String STICKER_ID = "stickerId";
        public static final String DATE = "date";
        public static final String FACE_BITMAP_URI = "faceBitmapURI";
        public static final String THUMB_ROUNDED_URI = "thumbURI";
        public static final String THUMB_SQUARED_URI = "thumbSquaredURI";
        public static final String END_JPG_URI = "endJpgURI";
        public static final String OBS_ID_LINE = "obsIdForLine";
        public static final String OBS_ID_TIMELINE = "obsIdForTimeine";
        public static final String JSON = "json";
        public static final String FAVORITE_DATE = "favoriteDate";
        public static final String IS_FAVORITE = "isFavorite";
    }


}
