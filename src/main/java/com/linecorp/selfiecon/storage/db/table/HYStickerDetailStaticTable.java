/*
 * Creates hy_sticker_detail_static_table, which keeps a sticker's face data list JSON and its
 * sticker JSON as text, linked to a basic sticker row through basicDbid. populate drops and
 * recreates it, erasing stored rows, and logs a CREATE failure through NeloLog with code E3000.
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
 * 스티커 고유의 얼굴 데이터와 JSON 정보를 담고있다.
 */
public class HYStickerDetailStaticTable implements PopulatableTable {
    public static final String TABLE_NAME = "hy_sticker_detail_static_table";
    private static final LogObject LOG = new LogObject("database");

    @Override
    public void populate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // basicDbid has no NOT NULL, so a row may lack a basic sticker. SQLite enforces the
        // REFERENCES clause only when foreign key support is switched on for the connection. The
        // clause takes the parent table and column names from HYStickerBasicTable's constants.
        String sql = "CREATE TABLE " + TABLE_NAME + " ("
                + COLUMNS._ID + " INTEGER PRIMARY KEY, "
                + COLUMNS.BASIC_DBID + " INTEGER,"
                + COLUMNS.STICKER_ID + " TEXT NOT NULL,"
                + COLUMNS.FACE_DATA_JSON + " TEXT NOT NULL,"
                + COLUMNS.JSON + " TEXT NOT NULL,"
                + "FOREIGN KEY(" + COLUMNS.BASIC_DBID + ") REFERENCES " + HYStickerBasicTable.TABLE_NAME + "(" + HYStickerBasicTable.COLUMNS._ID + ")"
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
     * stickerId, faceDataListJson and json are required text; only basicDbid may be null.
     */
    public static class COLUMNS implements BaseColumns {
        // hy_sticker_basic_table 의 _id를 참조하는 Foreign key
        public static final String BASIC_DBID = "basicDbid";
        // 스티커 ID
        public static final String STICKER_ID = "stickerId";
        // 얼굴 데이터 목록 JSON
        public static final String FACE_DATA_JSON = "faceDataListJson";
        // 스티커 정보 JSON
        public static final String JSON ="json";
    }
}
