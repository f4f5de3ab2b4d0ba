/*
 * Defines the key_value_pair table of text keys with nullable text values, and recreates it on
 * populate.
 */
package com.linecorp.lineselfie.android.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.linecorp.selfiecon.storage.db.common.PopulatableTable;

public class KeyValueTable implements PopulatableTable {

	public static class COLUMNS implements BaseColumns {
		public static final String KEY = "_key";
		public static final String VALUE = "_value";
	}

	public static final String TABLE_NAME = "key_value_pair";

	@Override
	public void populate(final SQLiteDatabase database) {
		// Dropping first means populate discards any stored pairs; each key can appear only once,
		// being the primary key.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

		final StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (").append(COLUMNS.KEY).append(" TEXT PRIMARY KEY")
				.append(", ").append(COLUMNS.VALUE).append(" TEXT NULL").append(", UNIQUE(").append(COLUMNS.KEY)
				.append(") );");
		database.execSQL(sb.toString());
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}

}
