/*
 * Implemented by table classes; DBOpenHelper calls populate on each one while creating or
 * upgrading the database.
 */
package com.linecorp.selfiecon.storage.db.common;

import android.database.sqlite.SQLiteDatabase;

public interface PopulatableTable {
	void populate(SQLiteDatabase db);
}
