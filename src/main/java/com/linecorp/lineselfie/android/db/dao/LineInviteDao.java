/*
 * Records invited members by mid in line_invite_table, with the invite time kept in the date
 * column. Each method opens the database on demand. The batch insert and the single-mid delete run
 * inside a transaction, and the lookups swallow errors and report false or null.
 */
package com.linecorp.lineselfie.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.linecorp.selfiecon.storage.db.common.DBLazyLoadable;
import com.linecorp.selfiecon.storage.db.dao.BaseDao;

import java.util.Date;
import java.util.List;

public class LineInviteDao extends BaseDao {
    public LineInviteDao(DBLazyLoadable loadable) {
        super(loadable);
    }

    public void delete(String deleteMid) {
        doLazyLoad();
        final SQLiteDatabase db = getDB();
        try {
            // endTransaction in the finally block commits only when setTransactionSuccessful was
            // reached, so an exception rolls the delete back.
            db.beginTransaction();
            db.delete("line_invite_table", "mid= ?", new String[] { deleteMid });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    public void deleteAll() {
        doLazyLoad();
        getDB().delete("line_invite_table", null, null);

    }

    public void insertList(List<String> midList) {
        doLazyLoad();
        final SQLiteDatabase db = getDB();

        try {
            db.beginTransaction();
            // All rows share one transaction. insert reports a failure by returning -1 rather than
            // throwing, so one failed row does not roll back the rest. These rows carry no date
            // value, unlike single insert.
            for (String mid : midList) {
                ContentValues values = new ContentValues();
                values.put("mid", mid);
                db.insert("line_invite_table", null, values);
            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    public void insert(String mid) {
        doLazyLoad();

        ContentValues values = new ContentValues();
        values.put("mid", mid);
        // Current time in epoch milliseconds; the Date round trip yields the same value as
        // System.currentTimeMillis.
        values.put("date", new Date(System.currentTimeMillis()).getTime());
        getDB().insert("line_invite_table", null, values);
    }

    public void update(String mid) {
        doLazyLoad();

        ContentValues values = new ContentValues();
        values.put("mid", mid);
        values.put("date", new Date(System.currentTimeMillis()).getTime());
        // Refreshes the date of an existing row. A mid with no row changes nothing and is not
        // inserted.
        getDB().update("line_invite_table", values, "mid= ?",
                new String[] { String.valueOf(mid) });

    }

    public boolean isExist(String mid) {
        doLazyLoad();

        Cursor cursor = null;
        try {
            cursor = getDB().query("line_invite_table", null, "mid= ?", new String[] { String.valueOf(mid) }, null, null, null);

            // True when at least one row matches. A query error is reported as false.
            return (cursor.getCount() > 0);

        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Date getSendDate(String mid) {
        doLazyLoad();

        Cursor cursor = null;
        try {
            cursor = getDB().query("line_invite_table", null, "mid= ?", new String[] { String.valueOf(mid) }, null, null, null);

            if (true == cursor.moveToFirst()) {
                // Only the first matching row is read. A missing mid or any error yields null.
                long ticks = cursor.getLong(cursor.getColumnIndex("date"));

                return new Date(ticks);

            }
            return null;

        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

}
