/*
 * Defines line_invite_table, holding one row per distinct mid with a date that defaults to 0, and
 * a migration that adds that date column to an existing table.
 */
package com.linecorp.lineselfie.android.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.linecorp.selfiecon.storage.db.common.PopulatableTable;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class LineInviteTable implements PopulatableTable {

	private static final LogObject LOG = new LogObject("database");

	public static class COLUMNS implements BaseColumns {
		public static final String MID = "mid";
		public static final String DATE = "date";
	}

	public static final String TABLE_NAME = "line_invite_table";

	@Override
	public void populate(final SQLiteDatabase database) {
		// populate drops the table first, so any stored rows are lost.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

		final StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (").append(COLUMNS._ID)
				.append(" INTEGER PRIMARY KEY").append(", ").append(COLUMNS.MID).append(" TEXT NOT NULL")
				.append(",").append(COLUMNS.DATE).append(" LONG NOT NULL DEFAULT 0").append(",UNIQUE(")
				.append(COLUMNS.MID).append(")").append(" );");

		database.execSQL(sb.toString());
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}

	public static void upgradeForDate(SQLiteDatabase db) {

		try {
			// SQLite only adds a NOT NULL column with a non-null default, and existing rows get 0.
			// If the ALTER fails, for example because the column already exists, the error is only
			// logged and the debug message below still runs.
			db.execSQL("ALTER TABLE line_invite_table ADD COLUMN date LONG NOT NULL DEFAULT 0;");

		} catch (SQLException e) {
			LOG.warn(e);
		}

		if (AppConfig.isDebug()) {
			LOG.debug("LineInviteTable.upgradeForDate");
		}

	}

}
