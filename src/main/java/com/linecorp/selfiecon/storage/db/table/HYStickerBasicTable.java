/*
 * Creates hy_sticker_basic_table: per sticker, its id, a date, thumbnail and image URIs, two obsId
 * columns and favourite state. populate drops any existing table first, erasing stored rows, and
 * logs a CREATE failure through NeloLog instead of throwing. Its _id is the target of the
 * basicDbid foreign key in HYStickerDetailStaticTable.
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
 * 스티커의 기본 정보를 저장한다.
 */
public class HYStickerBasicTable implements PopulatableTable {
    public static final String TABLE_NAME = "hy_sticker_basic_table";
    private static final LogObject LOG = new LogObject("database");

    @Override
    public void populate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // No column has a default, so every insert must supply stickerId, the date, both URIs,
        // favoriteDate and isFavorite; only the two obsId columns may be left out. The LONG
        // columns get NUMERIC affinity.
        String sql = "CREATE TABLE " + TABLE_NAME + " ("
                + COLUMNS._ID + " INTEGER PRIMARY KEY, "
                + COLUMNS.STICKER_ID + " TEXT NOT NULL,"
                + COLUMNS.DATE + " LONG NOT NULL,"
                + COLUMNS.THUMB_URI + " TEXT NOT NULL,"
                + COLUMNS.END_JPG_URI + " TEXT NOT NULL,"
                + COLUMNS.OBS_ID_LINE + " TEXT,"
                + COLUMNS.OBS_ID_TIMELINE + " TEXT,"
                + COLUMNS.FAVORITE_DATE + " LONG NOT NULL,"
                + COLUMNS.IS_FAVORITE + " INTEGER NOT NULL"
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

    public static class COLUMNS implements BaseColumns {
        // 스티커의 고유 아이디
        public static final String STICKER_ID = "stickerId";
        // 날짜 정보
        public static final String DATE = "date";
        public static final String THUMB_URI = "thumbURI";
        /**
         * Although marked deprecated, the column is still declared NOT NULL in populate, so
         * inserts must still give it a value.
         */
        @Deprecated
        public static final String END_JPG_URI = "endJpgURI";

        // OBS ID 목록들
        public static final String OBS_ID_LINE = "obsIdForLine";
        /**
         * The stored column name is exactly obsIdForTimeine, so queries should use this constant
         * rather than retyping the name.
         */
        public static final String OBS_ID_TIMELINE = "obsIdForTimeine";

        // 즐겨찾기 정보
        public static final String FAVORITE_DATE = "favoriteDate";
        public static final String IS_FAVORITE = "isFavorite";

    }
}
