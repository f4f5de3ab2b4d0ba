/*
 * Contract DAOs use to open the database on demand and fetch it.
 */
package com.linecorp.lineselfie.android.db.common;

import android.database.sqlite.SQLiteDatabase;

public interface DBLazyLoadable {

    void doLazyLoad();

    SQLiteDatabase getDB();
}
