/*
 * Defines the schema of the hy_sticker_table SQLite table through PopulatableTable. populate
 * rebuilds the table from scratch, and the nested COLUMNS class supplies the column names that
 * queries should use so they match the CREATE statement. Unlike sticker_table, it keeps two
 * nullable ids instead of one and has no sticker set id.
 */
package com.linecorp.selfiecon.storage.db.table.old;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.linecorp.selfiecon.storage.db.common.PopulatableTable;

import jp.quatenex.android.commons.lang.LogObject;

public class HYStickerTable implements PopulatableTable {

    private static final LogObject LOG = new LogObject("database");

    public static final String TABLE_NAME = "hy_sticker_table";

    @Override
    public void populate(SQLiteDatabase db) {
        // Dropping first lets populate run on a database that already has the table, since the
        // CREATE below has no IF NOT EXISTS; any stored rows are discarded.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        String sql = "CREATE TABLE " + TABLE_NAME + " ("
                + COLUMNS._ID + " INTEGER PRIMARY KEY, "
                + COLUMNS.STICKER_ID + " TEXT NOT NULL,"
                + COLUMNS.DATE + " LONG NOT NULL,"
                + COLUMNS.FACE_BITMAP_URI + " TEXT NOT NULL,"
                + COLUMNS.THUMB_ROUNDED_URI + " TEXT NOT NULL,"
                + COLUMNS.THUMB_SQUARED_URI + " TEXT NOT NULL,"
                + COLUMNS.END_JPG_URI + " TEXT NOT NULL,"
                + COLUMNS.OBS_ID_LINE + " TEXT,"
                + COLUMNS.OBS_ID_TIMELINE + " TEXT,"
                + COLUMNS.JSON + " TEXT NOT NULL,"
                + COLUMNS.FAVORITE_DATE + " LONG NOT NULL,"
                + COLUMNS.IS_FAVORITE + " INTEGER NOT NULL"
                + ");";

        db.execSQL(sql);
    }

    @Override
    public String toString() {
        return TABLE_NAME;
    }

    public static class COLUMNS implements BaseColumns {
        public static final String STICKER_ID = "stickerId";
        public static final String DATE = "date";
        public static final String FACE_BITMAP_URI = "faceBitmapURI";
        public static final String THUMB_ROUNDED_URI = "thumbURI";
        public static final String THUMB_SQUARED_URI = "thumbSquaredURI";
        public static final String END_JPG_URI = "endJpgURI";
        public static final String JSON = "json";
        public static final String OBS_ID_LINE = "obsIdForLine";
        public static final String OBS_ID_TIMELINE = "obsIdForTimeine";
        public static final String FAVORITE_DATE = "favoriteDate";
        public static final String IS_FAVORITE = "isFavorite";
    }

}
