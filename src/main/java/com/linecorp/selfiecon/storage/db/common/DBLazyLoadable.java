/*
 * Contract that DAOs use to open the database on demand and then fetch it.
 */
package com.linecorp.selfiecon.storage.db.common;

import android.database.sqlite.SQLiteDatabase;

public interface DBLazyLoadable {

	abstract public void doLazyLoad();
	abstract public SQLiteDatabase getDB();

}
