/*
 * Defines the sticker_set_table schema: populate drops and recreates the table, and COLUMNS names
 * its three columns.
 */
package com.linecorp.selfiecon.storage.db.table.old;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.linecorp.selfiecon.storage.db.common.PopulatableTable;

@Deprecated
public class StickerSetTable implements PopulatableTable {

    public static final String TABLE_NAME = "sticker_set_table";

    @Override
    public void populate(SQLiteDatabase db) {
        // Existing rows are lost each time populate runs.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        String sql = "CREATE TABLE " + TABLE_NAME + " ("
                + COLUMNS._ID + " INTEGER PRIMARY KEY, "
                + COLUMNS.STICKERSET_ID + " TEXT NOT NULL,"
                + COLUMNS.SHOW_NEW_MARK + " INTEGER NOT NULL DEFAULT 1"
                + ");";

        db.execSQL(sql);
    }

    @Override
    public String toString() {
        return TABLE_NAME;
    }

    public static class COLUMNS implements BaseColumns {
        public static final String STICKERSET_ID = "stickerSetId";
        public static final String SHOW_NEW_MARK = "showNewMark";
    }

}
