/*
 * Defines sticker_set_table, where each row pairs a sticker set id with a showNewMark integer;
 * populate drops and recreates it, discarding existing rows.
 */
package com.linecorp.lineselfie.android.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.linecorp.lineselfie.android.db.common.PopulatableTable;

public class StickerSetTable implements PopulatableTable {
    public static class COLUMNS implements BaseColumns {
        public static final String STICKERSET_ID = "stickerSetId";
        public static final String SHOW_NEW_MARK = "showNewMark";
    }

    public static final String TABLE_NAME = "sticker_set_table";

    @Override
    public void populate(final SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        final StringBuilder sb = new StringBuilder();
        // No UNIQUE constraint is declared on stickerSetId, so the schema allows several rows per
        // set id, and a row inserted without showNewMark gets 1.
        sb.append("CREATE TABLE ").append(TABLE_NAME)
                .append(" (").append(COLUMNS._ID).append(" INTEGER PRIMARY KEY")
                .append(", ").append(COLUMNS.STICKERSET_ID).append(" TEXT NOT NULL")
                .append(",").append(COLUMNS.SHOW_NEW_MARK).append(" INTEGER NOT NULL DEFAULT 1")
                .append(");");
        database.execSQL(sb.toString());
    }

    @Override
    public String toString() {
        return TABLE_NAME;
    }

}
