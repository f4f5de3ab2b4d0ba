/*
 * Stores, per sticker set id, whether a "new" mark is shown, in sticker_set_table. Every method
 * that touches the database calls doLazyLoad before getDB, so the base class supplies the handle
 * only after that call. insertOrUpdate writes the flag as 1 or 0, getShowNewMark reads one id back
 * as a boolean, and getShowNewMarkMap reads every row into a map.
 */
package com.linecorp.lineselfie.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.linecorp.selfiecon.storage.db.common.DBLazyLoadable;
import com.linecorp.selfiecon.storage.db.dao.BaseDao;
import com.linecorp.selfiecon.storage.db.table.old.StickerSetTable;

import java.util.HashMap;
import java.util.Map;

public class StickerSetDao extends BaseDao {
	final private String TABLE_NAME = "sticker_set_table";

	public StickerSetDao(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}
	public void deleteAll() {

	}
	/**
	 * Updates the rows with this id first and inserts only when zero rows changed; e.g. the first
	 * call for an id inserts a row, and a later call with false sets that row's flag to 0.
	 */
	public void insertOrUpdate(String stickerSetId, boolean showNewMark) {
		this.doLazyLoad();

		final int showNewMarkInt = showNewMark ? 1 : 0;

		ContentValues values = new ContentValues();
		values.put(StickerSetTable.COLUMNS.STICKERSET_ID, stickerSetId);
		values.put(StickerSetTable.COLUMNS.SHOW_NEW_MARK, showNewMarkInt);

		String where = StickerSetTable.COLUMNS.STICKERSET_ID + "= ?";
		String[] whereArgs = new String[] { String.valueOf(stickerSetId) };

		int updated = getDB().update(TABLE_NAME, values, where, whereArgs);

		if (updated > 0) {
			LOG.debug("updated showNewMark:" + showNewMarkInt);

		} else {
			getDB().insert(TABLE_NAME, null, values);
			LOG.debug("insert showNewMark:" + showNewMarkInt);
		}
	}

	/**
	 * @param stickerSetId
	 * @return invalid : return true
	 */

	public boolean getShowNewMark(String stickerSetId) {

		// Default for an id that has no row or whose query throws; any nonzero stored value also
		// reads as true, and only 0 gives false.
		boolean showNewMark = true;
		Cursor c = null;
		this.doLazyLoad();
		String table = TABLE_NAME;
		try {

			c = getDB().query(table, null,
					StickerSetTable.COLUMNS.STICKERSET_ID + "= ?",
					new String[] { String.valueOf(stickerSetId) }, null, null,
					null);

			if (c.moveToFirst()) {
				int showNewMarkInt = c.getInt(c
						.getColumnIndex(StickerSetTable.COLUMNS.SHOW_NEW_MARK));

				LOG.debug("get showNewMark:" + showNewMarkInt);
				showNewMark = showNewMarkInt != 0;
			}
		} catch (Exception e) {
			// query failures fall back to the default (true)

		} finally {
			if (c != null)
				c.close();
		}

		return showNewMark;
	}

	/**
	 * @return <packageId, showNewMark>
	 */
	public Map<String, Integer> getShowNewMarkMap() {

		this.doLazyLoad();

		Map<String, Integer> newMarkSet = new HashMap<String, Integer>();

		Cursor c = null;

		try {
			String table = TABLE_NAME;
			c = getDB().query(table, null, null, null, null, null, null);

			// Keys are set ids and values the raw stored ints; if two rows share an id, the one
			// read later overwrites the earlier one. An empty table gives an empty map.
			if (c.moveToFirst()) {
				do {
					String stickerSetId = c.getString(c.getColumnIndex(StickerSetTable.COLUMNS.STICKERSET_ID));
					int showNewMark = c.getInt(c.getColumnIndex(StickerSetTable.COLUMNS.SHOW_NEW_MARK));
					newMarkSet.put(stickerSetId, showNewMark);

				} while (c.moveToNext());
			}
		} catch (Exception e) {
			// return whatever was read so far

		} finally {
			if (c != null)
				c.close();
		}

		return newMarkSet;
	}

}
