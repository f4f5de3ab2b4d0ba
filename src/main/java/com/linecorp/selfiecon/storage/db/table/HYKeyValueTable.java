/*
 * Creates hy_key_value_pair, which stores optional text values under text keys. populate drops and
 * recreates the table, losing every stored pair. A failed CREATE is reported through NeloLog with
 * code E3000 and the table name instead of being thrown.
 */
package com.linecorp.selfiecon.storage.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.linecorp.selfiecon.infra.line.NeloWarning;
import com.linecorp.selfiecon.storage.db.common.PopulatableTable;
import com.nhncorp.nelo2.android.NeloLog;

/**
 * 여러가지 범용적인 용도의 변수를 키-밸류 형태로 저장하기 위한 테이블입니다.
 */
public class HYKeyValueTable implements PopulatableTable {
    public static final String TABLE_NAME = "hy_key_value_pair";

    @Override
    public void populate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // The key itself is the primary key, so each key appears at most once, and a second insert
        // of the same key fails unless the caller gives a conflict policy such as replace.
        String sql = "CREATE TABLE " + TABLE_NAME + " ("
                + COLUMNS.KEY + " TEXT PRIMARY KEY, " //unique 키 이므로 auto increment 는 삽입하지 않는다.
                + COLUMNS.VALUE + " TEXT NULL, "
                + "UNIQUE(" + COLUMNS.KEY + ") "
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
     * Only KEY and VALUE name real columns; the inherited _ID is not part of this schema.
     */
    public static class COLUMNS implements BaseColumns {
        public static final String KEY = "_key";
        public static final String VALUE = "_value";
    }
}
