/*
 * Creates hy_sticker_meta_table, one row per sticker package holding its sticker id and package
 * update timestamp. populate drops the existing table, erasing its rows, and recreates it. A
 * failed CREATE goes to NeloLog with code E3000 rather than up to the caller.
 */
package com.linecorp.selfiecon.storage.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.linecorp.selfiecon.infra.line.NeloWarning;
import com.linecorp.selfiecon.storage.db.common.PopulatableTable;
import com.nhncorp.nelo2.android.NeloLog;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * 스티커 중 개별 메타데이터를 담는 테이블이다.
 */
public class HYStickerMetaTable implements PopulatableTable {
    public static final String TABLE_NAME = "hy_sticker_meta_table";
    private static final LogObject LOG = new LogObject("database");

    @Override
    public void populate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Nothing in the schema stops several rows from carrying the same stickerId. The timestamp
        // is required and has no default, so every insert must supply it, and as a LONG column it
        // has NUMERIC affinity.
        String sql = "CREATE TABLE " + TABLE_NAME + " ("
                + COLUMNS._ID + " INTEGER PRIMARY KEY, "
                + COLUMNS.STICKER_ID + " TEXT NOT NULL,"
                + COLUMNS.PACKAGE_UPDATE_TIMESTAMP + " LONG NOT NULL"
                + ");";
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            NeloLog.error(e, NeloWarning.E3000.code, String.format(NeloWarning.E3000.formatMsg, TABLE_NAME));
        }
    }

    /**
     * Returns the table name, so logging the table object prints that name.
     */
    @Override
    public String toString() {
        return TABLE_NAME;
    }

    // 스티커 패키지 하나의 메타데이터 정보이다.
    public static class COLUMNS implements BaseColumns {
        // 스티커의 고유 아이디
        public static final String STICKER_ID = "stickerId";
        // 패키지가 업데이트된 타임스탬프를 저장한다.
        public static final String PACKAGE_UPDATE_TIMESTAMP = "packageUpdated";
    }
}
