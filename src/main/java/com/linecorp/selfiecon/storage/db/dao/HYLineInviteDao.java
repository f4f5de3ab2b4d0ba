/*
 * Records when an invite was sent to a mid, storing only the SelfieCipher-encrypted mid with the
 * send time in hy_line_invite_table. Every method encrypts its argument before touching the table,
 * so lookups match only if encrypt returns the same text for the same mid. Each call opens the
 * database lazily first.
 */
package com.linecorp.selfiecon.storage.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.linecorp.selfiecon.infra.helper.SelfieCipher;
import com.linecorp.selfiecon.storage.db.common.DBLazyLoadable;

import java.util.Date;

public class HYLineInviteDao extends BaseDao {

	public HYLineInviteDao(DBLazyLoadable loadable) {
		super(loadable);
	}

	public void delete(String deleteMid) {
		super.doLazyLoad();		
		String deviceMid = SelfieCipher.encrypt(deleteMid);
		SQLiteDatabase db = getDB();
		// The single delete commits only once setTransactionSuccessful runs; if delete throws,
		// finally rolls it back.
		db.beginTransaction();
		try {
			db.delete("hy_line_invite_table", "mid" + "= ?",
					new String[] { deviceMid });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteAll() {
		super.doLazyLoad();
		getDB().delete("hy_line_invite_table", null, null);
	}

	public void insert(String mid) {
		super.doLazyLoad();
		
		String deviceMid = SelfieCipher.encrypt(mid);
		ContentValues values = new ContentValues();
		values.put("mid", deviceMid);
		// Stored as epoch milliseconds; getSendDate rebuilds the Date from this long.
		Date date = new Date(System.currentTimeMillis());
		values.put("date", date.getTime());

		getDB().insert("hy_line_invite_table", null, values);
	}

	public void update(String mid) {
		super.doLazyLoad();
		
		String deviceMid = SelfieCipher.encrypt(mid);
		ContentValues values = new ContentValues();
		values.put("mid", deviceMid);
		Date date = new Date(System.currentTimeMillis());
		values.put("date", date.getTime());

		// Refreshes the date to now for the row with this encrypted mid; a mid with no row stays
		// unrecorded, so new mids go through insert.
		getDB().update("hy_line_invite_table", values,
				"mid" + "= ?", new String[] { String.valueOf(deviceMid) });
	}

	public boolean isExist(String mid) {
		super.doLazyLoad();
		String deviceMid = SelfieCipher.encrypt(mid);
		Cursor cursor = null;
		try {
			cursor = getDB().query("hy_line_invite_table", null,
					"mid" + "= ?", new String[] { String.valueOf(deviceMid) },
					null, null, null);
			return (cursor.getCount() > 0);
		} catch (Exception e) {
			// Query errors count as no record.
			return false;
		} finally {
			closeCursorSafely(cursor);
		}

	}

	public Date getSendDate(String mid) {
		super.doLazyLoad();
		String deviceMid = SelfieCipher.encrypt(mid);
		Cursor cursor = null;
		try {
			cursor = getDB().query("hy_line_invite_table", null,
					"mid" + "= ?", new String[] { String.valueOf(deviceMid) },
					null, null, null);

			if (cursor.moveToFirst()) {
				Date sendDate = new Date((cursor.getLong(cursor
						.getColumnIndex("date"))));
				return sendDate;
			}
		} catch (Exception e) {
		} finally {
			closeCursorSafely(cursor);
		}
		// null when the mid was never recorded or the query failed.
		return null;
	}

}
