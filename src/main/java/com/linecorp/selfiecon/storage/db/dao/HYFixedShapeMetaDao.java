/*
 * Stores an updated timestamp for each fixed-shape id in hy_fixed_shape_meta_table. Every method
 * calls doLazyLoad first, so the shared database is open before getDB. Single-row calls write
 * directly, and the map variants batch all entries in one transaction. The readers turn errors and
 * missing rows into false, 0, or an empty or partial map.
 */
package com.linecorp.selfiecon.storage.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.linecorp.selfiecon.core.model.FixedShape;
import com.linecorp.selfiecon.storage.db.common.DBLazyLoadable;

import java.util.HashMap;
import java.util.Map;

public class HYFixedShapeMetaDao extends BaseDao {

	public HYFixedShapeMetaDao(DBLazyLoadable loadable) {
		super(loadable);
	}

	public void delete(String fixedShapeId) {
		doLazyLoad();
		SQLiteDatabase db = getDB();
		db.delete("hy_fixed_shape_meta_table",
				"fixedShapeId" + "= ?",
				new String[] { fixedShapeId });
	}

	public void deleteAll() {
		doLazyLoad();
		getDB().delete("hy_fixed_shape_meta_table", null, null);
	}

	public void insert(FixedShape meta) {
		doLazyLoad();

		ContentValues values = new ContentValues();
		values.put("fixedShapeId", meta.id);
		values.put("updated", meta.updated);

		getDB().insert("hy_fixed_shape_meta_table", null, values);
	}

	public void insertMetaMap(Map<String, Long> insertMetaMap) {
		doLazyLoad();

		SQLiteDatabase db = getDB();
		try {
			// The batch commits only if the loop finishes; endTransaction in finally rolls back
			// when an exception escapes. SQLiteDatabase.insert returns -1 instead of throwing for
			// a rejected row, so such a row is skipped without aborting the batch.
			db.beginTransaction();
			for (String stickerId : insertMetaMap.keySet()) {
				Long packageUpdated = insertMetaMap.get(stickerId);

				ContentValues values = new ContentValues();
				values.put("fixedShapeId", stickerId);
				values.put("updated", packageUpdated);

				db.insert("hy_fixed_shape_meta_table", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void update(String id, long updated) {
		doLazyLoad();

		ContentValues values = new ContentValues();
		// The id is written back into fixedShapeId, so the key stays unchanged; an id with no row
		// updates zero rows and inserts nothing.
		values.put("fixedShapeId", id);
		values.put("updated", updated);

		getDB().update("hy_fixed_shape_meta_table",
				values,
				"fixedShapeId" + "= ?",
				new String[] { String.valueOf(id) });
	}

	public void updateMetaMap(Map<String, Long> insertMetaMap) {
		doLazyLoad();

		SQLiteDatabase db = getDB();
		try {
			db.beginTransaction();

			for (String stickerId : insertMetaMap.keySet()) {
				Long packageUpdated = insertMetaMap.get(stickerId);

				ContentValues values = new ContentValues();
				values.put("fixedShapeId", stickerId);
				values.put("updated", packageUpdated);

				// getDB returns the same handle as db, so these updates join the open transaction.
				getDB().update("hy_fixed_shape_meta_table",
						values,
						"fixedShapeId" + "= ?",
						new String[] { String.valueOf(stickerId) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public boolean isExist(String id) {
		doLazyLoad();
		Cursor cursor = null;
		try {
			cursor = getDB().query("hy_fixed_shape_meta_table", null,
					"fixedShapeId" + "= ?",
					new String[] { String.valueOf(id) }, null, null, null);
			// Any query failure is reported as not existing rather than thrown.
			return (cursor.getCount() > 0);
		} catch (Exception e) {
			return false;
		} finally {
			closeCursorSafely(cursor);
		}

	}

	public long getPackageUpdateTimeStamp(String id) {
		doLazyLoad();
		Cursor cursor = null;
		try {
			cursor = getDB().query("hy_fixed_shape_meta_table", null,
					"fixedShapeId" + "= ?",
					new String[] { String.valueOf(id) }, null, null, null);

			if (cursor.moveToFirst()) {
				long packageUpdated = (cursor.getLong(cursor
						.getColumnIndex("updated")));
				return packageUpdated;
			}
		} catch (Exception e) {
		} finally {
			closeCursorSafely(cursor);
		}
		// 0 covers both a missing row and any exception, so callers can't tell a missing id from a
		// stored 0.
		return 0;
	}

	public Map<String, Long> getStickerMetaMap() {
		Map<String, Long> metaMap = new HashMap<String, Long>();

		doLazyLoad();
		Cursor cursor = null;

		try {
			cursor = getDB().query("hy_fixed_shape_meta_table", null, null, null, null, null,
					null);

			if (cursor.moveToFirst()) {
				do {
					String stickerId = cursor.getString(cursor
							.getColumnIndex("fixedShapeId"));
					Long packageUpdated = cursor.getLong(cursor
							.getColumnIndex("updated"));

					// If an exception occurs midway, the map keeps the rows read so far and is
					// still returned; an empty table yields an empty map.
					metaMap.put(stickerId, packageUpdated);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			closeCursorSafely(cursor);
		}
		return metaMap;
	}

}
