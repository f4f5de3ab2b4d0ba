/*
 * Defines sticker_table, one row per saved sticker with its set and sticker ids, a date, several
 * image URIs, an optional obsId, a JSON text column and favorite fields, plus three migrations
 * that add columns to an older table. populate drops and recreates the table, while the upgrade
 * methods alter it in place and keep its rows. Each upgrade logs and swallows an SQLException, so
 * running one whose column already exists only logs a warning.
 */
package com.linecorp.lineselfie.android.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.linecorp.lineselfie.android.db.common.PopulatableTable;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class StickerTable implements PopulatableTable {

    private static final LogObject LOG = new LogObject("database");

    /**
     * Column name constants for this table; _ID comes from BaseColumns and is the integer primary
     * key.
     */
    public static class COLUMNS implements BaseColumns {
        public static final String STICKERSET_ID = "stickerSetId";
        public static final String STICKER_ID = "stickerId";
        public static final String DATE = "date";
        public static final String FACE_BITMAP_URI = "faceBitmapURI";
        public static final String THUMB_ROUNDED_URI = "thumbURI";
        public static final String THUMB_SQUARED_URI = "thumbSquaredURI";
        public static final String END_JPG_URI = "endJpgURI";
        public static final String OBS_ID = "obsId";
        public static final String JSON = "json";
        public static final String FAVORITE_DATE = "favoriteDate";
        public static final String IS_FAVORITE = "isFavorite";
    }

    public static final String TABLE_NAME = "sticker_table";

    @Override
    public void populate(final SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        final StringBuilder sb = new StringBuilder();
        // obsId is the only column besides _ID that may be null, and none has a default here, so
        // every other value must be supplied on insert.
        sb.append("CREATE TABLE ").append(TABLE_NAME)
                .append(" (").append(COLUMNS._ID).append(" INTEGER PRIMARY KEY")
                .append(", ").append(COLUMNS.STICKERSET_ID).append(" TEXT NOT NULL")
                .append(",").append(COLUMNS.STICKER_ID).append(" TEXT NOT NULL")
                .append(",").append(COLUMNS.DATE).append(" LONG NOT NULL")
                .append(",").append(COLUMNS.FACE_BITMAP_URI).append(" TEXT NOT NULL")
                .append(",").append(COLUMNS.THUMB_ROUNDED_URI).append(" TEXT NOT NULL")
                .append(",").append(COLUMNS.THUMB_SQUARED_URI).append(" TEXT NOT NULL")
                .append(",").append(COLUMNS.END_JPG_URI).append(" TEXT NOT NULL")
                .append(",").append(COLUMNS.OBS_ID).append(" TEXT")
                .append(",").append(COLUMNS.JSON).append(" TEXT NOT NULL")
                .append(",").append(COLUMNS.FAVORITE_DATE).append(" LONG NOT NULL")
                .append(",").append(COLUMNS.IS_FAVORITE).append(" INTEGER NOT NULL")
                .append(");");
        database.execSQL(sb.toString());
    }

    public static void upgradeForFavoriteDate(SQLiteDatabase db) {

        try {
            // Adding a NOT NULL column with ALTER TABLE needs a non-null default in SQLite;
            // existing rows get favoriteDate 0.
            db.execSQL("ALTER TABLE sticker_table ADD COLUMN favoriteDate LONG NOT NULL DEFAULT 0;");
        } catch (SQLException e) {
            LOG.warn(e);
        }

        // Runs whether or not the ALTER succeeded, so this message does not confirm the column was
        // added.
        if (AppConfig.isDebug()) {
            LOG.debug("StickerTable.upgradeForFavoriteDate");
        }

    }

    public static void upgradeForIsFavorite(SQLiteDatabase db) {

        try {
            // Existing rows get isFavorite 0, meaning not favorite.
            db.execSQL("ALTER TABLE sticker_table ADD COLUMN isFavorite INTEGER NOT NULL DEFAULT 0;");
        } catch (SQLException e) {
            LOG.warn(e);
        }

        if (AppConfig.isDebug()) {
            LOG.debug("StickerTable.upgradeForIsFavorite");
        }

    }

    public static void upgradeForThumbSquaredUri(SQLiteDatabase db) {

        try {
            // Existing rows receive this default, which the NOT NULL column requires when added by
            // ALTER TABLE.
            db.execSQL("ALTER TABLE sticker_table ADD COLUMN thumbSquaredURI TEXT NOT NULL DEFAULT '';");
        } catch (SQLException e) {
            LOG.warn(e);
        }

        if (AppConfig.isDebug()) {
            LOG.debug("StickerTable.upgradeForThumbSquaredUri");
        }

    }
    @Override
    public String toString() {
        return TABLE_NAME;
    }

}
