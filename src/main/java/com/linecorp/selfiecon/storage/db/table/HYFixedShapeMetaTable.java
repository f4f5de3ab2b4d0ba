/*
 * Defines hy_fixed_shape_meta_table, which holds a shape id and an update timestamp per row.
 * populate drops any existing table and recreates it empty, so calling it erases stored rows.
 */
package com.linecorp.selfiecon.storage.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.linecorp.selfiecon.storage.db.common.PopulatableTable;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * 고정형 스티커의 메타데이터를 담는 테이블이다.
 */
public class HYFixedShapeMetaTable implements PopulatableTable {
    public static final String TABLE_NAME = "hy_fixed_shape_meta_table";
    private static final LogObject LOG = new LogObject("database");

    @Override
    public void populate(SQLiteDatabase db) {
        // The drop lets populate run when the table already exists; here the CREATE is not wrapped
        // in a try, so its failure reaches the caller.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // LONG is not a SQLite type keyword, so the timestamp column gets NUMERIC affinity and
        // still stores long values as integers.
        String sql = "CREATE TABLE " + TABLE_NAME + " ("
                + COLUMNS._ID + " INTEGER PRIMARY KEY, "
                + COLUMNS.SHAPE_ID + " TEXT NOT NULL,"
                + COLUMNS.UPDATE_TIMESTAMP + " LONG NOT NULL"
                + ");";
        db.execSQL(sql);
    }

    @Override
    public String toString() {
        return TABLE_NAME;
    }

    // 특정 고정형 스티커 리소스의 메타데이터 정보이다.
    public static class COLUMNS implements BaseColumns {
        // 고정형 스티커 리스트의 id
        public static final String SHAPE_ID = "fixedShapeId";
        // 해당하는 고정형 스티커의 업데이트 timestamp
        public static final String UPDATE_TIMESTAMP = "updated";
    }
}
