/*
 * Follows the same layout as sticker_table for sticker_temp_table, whose rows also carry a sticker
 * set id. populate rebuilds the table with every column, and the static upgrade methods each add
 * one column to an older table, swallowing the SQLException raised when that column already
 * exists. The class is marked deprecated but remains callable.
 */
package com.linecorp.selfiecon.storage.db.table.old;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.linecorp.selfiecon.storage.db.common.PopulatableTable;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

@Deprecated
public class StickerTempTable implements PopulatableTable {

    private static final LogObject LOG = new LogObject("database");

    public static final String TABLE_NAME = "sticker_temp_table";

    @Override
    public void populate(SQLiteDatabase db) {
        // Dropping first lets populate run again on an existing table; all temporary rows are
        // lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        String sql = "CREATE TABLE " + TABLE_NAME + " ("
                + COLUMNS._ID + " INTEGER PRIMARY KEY, "
                + COLUMNS.STICKERSET_ID + " TEXT NOT NULL,"
                + COLUMNS.STICKER_ID + " TEXT NOT NULL,"
                + COLUMNS.DATE + " LONG NOT NULL,"
                + COLUMNS.FACE_BITMAP_URI + " TEXT NOT NULL,"
                + COLUMNS.THUMB_ROUNDED_URI + " TEXT NOT NULL,"
                + COLUMNS.THUMB_SQUARED_URI + " TEXT NOT NULL,"
                + COLUMNS.END_JPG_URI + " TEXT NOT NULL,"
                + COLUMNS.OBS_ID + " TEXT,"
                + COLUMNS.JSON + " TEXT NOT NULL,"
                + COLUMNS.FAVORITE_DATE + " LONG NOT NULL,"
                + COLUMNS.IS_FAVORITE + " INTEGER NOT NULL"
                + ");";

        db.execSQL(sql);
    }

    public static void upgradeForFavoriteDate(SQLiteDatabase db) {
        // The default 0 gives pre-existing rows a value, which SQLite requires for a NOT NULL
        // column added by ALTER TABLE.
        String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMNS.FAVORITE_DATE + " LONG NOT NULL DEFAULT 0;";
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            LOG.warn(e);
        }
        // DEBUG 로그
        if (AppConfig.isDebug()) {
            LOG.debug("StickerTempTable.upgradeForFavoriteDate");
        }
    }

    public static void upgradeForIsFavorite(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMNS.IS_FAVORITE + " INTEGER NOT NULL DEFAULT 0;";
        try {
            // On failure, such as a duplicate column, only a warning is logged and the method
            // returns normally, so no caller sees the error.
            db.execSQL(sql);
        } catch (SQLException e) {
            LOG.warn(e);
        }
        // DEBUG 로그
        if (AppConfig.isDebug()) {
            LOG.debug("StickerTempTable.upgradeForIsFavorite");
        }
    }

    public static void upgradeForThumbSquaredUri(SQLiteDatabase db) {
        // Rows present before this step get '' as their squared thumbnail URI.
        String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMNS.THUMB_SQUARED_URI + " TEXT NOT NULL DEFAULT '';";
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            LOG.warn(e);
        }
        // DEBUG 로그
        if (AppConfig.isDebug()) {
            LOG.debug("StickerTempTable.upgradeForThumbSquareUri");
        }
    }

    @Override
    public String toString() {
        return TABLE_NAME;
    }

    public static class COLUMNS implements BaseColumns {
        public static final String STICKERSET_ID = "stickerSetId";
        public static final String STICKER_ID = "stickerId";
        public static final String DATE = "date";
        public static final String FACE_BITMAP_URI = "faceBitmapURI";
        public static final String THUMB_ROUNDED_URI = "thumbURI";
        public static final String THUMB_SQUARED_URI = "thumbSquaredURI";
        public static final String END_JPG_URI = "endJpgURI";
        public static final String JSON = "json";
        /**
         * This OBS_ID resolves to obsIdForLine, not StickerTable's obsId, so code copying rows
         * between the two tables must read and write with each class's own constant.
         */
        public static final String OBS_ID = "obsIdForLine";
        public static final String FAVORITE_DATE = "favoriteDate";
        public static final String IS_FAVORITE = "isFavorite";
    }

}
