/*
 * Base for DAOs that reach the shared database through a DBLazyLoadable. It adds an insert that
 * reports failure as -1 and a cursor close that tolerates null.
 */
package com.linecorp.selfiecon.storage.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.linecorp.selfiecon.storage.db.common.DBLazyLoadable;

import jp.quatenex.android.commons.lang.LogObject;

public abstract class BaseDao {
	protected static final LogObject LOG = new LogObject("Dao");

	protected DBLazyLoadable loadable;

	protected BaseDao(DBLazyLoadable loadable) {
		this.loadable = loadable;
	}

	protected SQLiteDatabase getDB() {
		return loadable.getDB();
	}

	protected void doLazyLoad() {
		loadable.doLazyLoad();
	}

	public long insertWithoutWarn(String table, String nullColumnHack, ContentValues values) {
		long rowId = -1;
		try {
			// insertOrThrow raises SQLException for a rejected row; the exception is swallowed and
			// rowId stays -1, which HYKeyValueDao.put takes as the cue to update. Callers must
			// have run doLazyLoad first, since getDB asserts an open database.
			rowId = getDB().insertOrThrow(table, nullColumnHack, values);
		} catch (SQLException e) {
		}
		return rowId;
	}

	public void closeCursorSafely(Cursor curosr) {
		if (curosr != null) {
			curosr.close();
		}
	}
}
