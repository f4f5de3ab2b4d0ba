package com.linecorp.lineselfie.android.db.dao;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.linecorp.lineselfie.android.db.common.DBLazyLoadable;

import jp.quatenex.android.commons.lang.LogObject;

public abstract class BaseDao {
    static final LogObject LOG = new LogObject("Dao");

    /**
     * The container; each DAO method calls doLazyLoad before getDB, which asserts an open
     * database.
     */
    protected DBLazyLoadable loadable;

    /* package */BaseDao(DBLazyLoadable loadable) {
        this.loadable = loadable;
    }

    SQLiteDatabase getDB() {
        return loadable.getDB();
    }

    /* package */void doLazyLoad() {
        loadable.doLazyLoad();
    }

    /**
     * Don't want to make a warning, so use insert or throw
     * 
     * @param table
     * @param nullColumnHack
     * @param values
     * @return -1 if the insert fails or return the row ID of the inserted row
     */
    public long insertWithoutWarn(String table, String nullColumnHack, ContentValues values) {
        // insertOrThrow raises SQLException on constraint failures; it is swallowed so callers see
        // -1 and can fall back, as KeyValueDaoImpl.put does.
        long result = -1;
        try {
            result = getDB().insertOrThrow(table, nullColumnHack, values);

        } catch (SQLException e) {
            // failure is reported through the -1 result
        }
        return result;
    }
}
