/*
 * Keeps one row per mid in hy_line_invite_table, together with a date stored as a long. populate
 * drops and recreates the table and logs a CREATE failure through NeloLog. upgradeForDate adds the
 * date column to a table that lacks it; a table made by the current populate already has it.
 */
package com.linecorp.selfiecon.storage.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.linecorp.selfiecon.infra.line.NeloWarning;
import com.linecorp.selfiecon.storage.db.common.PopulatableTable;
import com.nhncorp.nelo2.android.NeloLog;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class HYLineInviteTable implements PopulatableTable {
    public static final String TABLE_NAME = "hy_line_invite_table";
    private static final LogObject LOG = new LogObject("database");

    @Override
    public void populate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // UNIQUE on mid makes a second insert for the same mid fail unless a conflict policy is
        // given, and a row inserted without a date gets 0.
        String sql = "CREATE TABLE " + TABLE_NAME + " ("
                + COLUMNS._ID + " INTEGER PRIMARY KEY, "
                + COLUMNS.MID + " TEXT NOT NULL,"
                + COLUMNS.DATE + " LONG NOT NULL DEFAULT " + 0 + ","
                + "UNIQUE(" + COLUMNS.MID + ") "
                + ");";
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            NeloLog.error(e, NeloWarning.E3000.code, String.format(NeloWarning.E3000.formatMsg, TABLE_NAME));
        }
    }

    @Override
    public String toString() {
        return TABLE_NAME;
    }


    /**
     * Adds the date column with default 0, so existing rows read 0. SQLite requires a non-null
     * default when adding a NOT NULL column. If the column already exists, the ALTER throws and is
     * caught, so a second call only logs a warning.
     */
    public static void upgradeForDate(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMNS.DATE + " LONG NOT NULL DEFAULT " + 0
                               + ";");
        } catch (SQLException e) {
            LOG.warn(e);
        }

        if (AppConfig.isDebug()) {
            LOG.debug("LineInviteTable.upgradeForDate");
        }
    }


    public static class COLUMNS implements BaseColumns {
        public static final String MID = "mid";
        public static final String DATE = "date";
    }
}
