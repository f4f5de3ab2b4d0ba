/*
 * Lets each table class build its own schema in a given database.
 */
package com.linecorp.lineselfie.android.db.common;

import android.database.sqlite.SQLiteDatabase;

public interface PopulatableTable {
    void populate(SQLiteDatabase db);
}
