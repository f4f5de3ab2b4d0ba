/*
 * Records, for each stickerId, a packageUpdated timestamp in hy_sticker_meta_table. Bulk writes
 * (insertList, insertMetaMap, updateMetaMap) run in one transaction that commits only if the loop
 * finishes without an exception, while single-row insert, update and delete run on their own.
 * Lookups return fallback values instead of throwing: false from isExist, 0 from
 * getPackageUpdateTimeStamp and a partial map from getStickerMetaMap.
 */
package com.linecorp.selfiecon.storage.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.linecorp.selfiecon.core.model.StickerMeta;
import com.linecorp.selfiecon.storage.db.common.DBLazyLoadable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HYStickerMetaDao extends BaseDao {

	public HYStickerMetaDao(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	public void delete(String stickerId) {
		doLazyLoad();
		SQLiteDatabase sqLiteDatabase = getDB();
		sqLiteDatabase.delete("hy_sticker_meta_table", "stickerId= ?", new String[] {
				stickerId});
	}

	public void deleteAll() {
		doLazyLoad();
		getDB().delete("hy_sticker_meta_table", null, null);
	}
	
	public void insertList(List<StickerMeta> stickerMetaList) {
		doLazyLoad();
		SQLiteDatabase sqLiteDatabase = getDB();
		try {
			sqLiteDatabase.beginTransaction();
			for (StickerMeta stickerMeta : stickerMetaList) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("stickerId", stickerMeta.stickerId);
				contentValues.put("packageUpdated", stickerMeta.packageUpdated);
				sqLiteDatabase.insert("hy_sticker_meta_table", null, contentValues);
			}
			sqLiteDatabase.setTransactionSuccessful();
		} finally {
			sqLiteDatabase.endTransaction();
		}
	}

	public void insert(StickerMeta stickerMeta) {
		doLazyLoad();
			ContentValues contentValues = new ContentValues();
			contentValues.put("stickerId", stickerMeta.stickerId);
			contentValues.put("packageUpdated", stickerMeta.packageUpdated);
			getDB().insert("hy_sticker_meta_table", null, contentValues);
	}

	/**
	 * Each map entry becomes one row; if any insert throws, the transaction is left unmarked and
	 * all rows from this call are rolled back.
	 */
	public void insertMetaMap(Map<String, Long> insertMetaMap) {
		doLazyLoad();
		SQLiteDatabase sqLiteDatabase = getDB();
		try {
			sqLiteDatabase.beginTransaction();
			for (String stickerId : insertMetaMap.keySet()) {
				Long packageUpdate = insertMetaMap.get(stickerId);
				ContentValues contentValues = new ContentValues();
				contentValues.put("stickerId", stickerId);
				contentValues.put("packageUpdated", packageUpdate);
				sqLiteDatabase.insert("hy_sticker_meta_table", null, contentValues);
			}
			sqLiteDatabase.setTransactionSuccessful();
		} finally {
			sqLiteDatabase.endTransaction();
		}
	}

	/**
	 * Only rows matching stickerId change; writing stickerId back keeps the same value, so only
	 * packageUpdated actually changes.
	 */
	public void update(String stickerId, long packageUpdated) {
		doLazyLoad();
			ContentValues contentValues = new ContentValues();
			contentValues.put("stickerId", stickerId);
			contentValues.put("packageUpdated", packageUpdated);
			getDB().update("hy_sticker_meta_table", contentValues, "stickerId= ?", new String[] {
					String.valueOf(stickerId)});
	}

	public void updateMetaMap(Map<String, Long> insertMetaMap) {
		doLazyLoad();
		SQLiteDatabase sqLiteDatabase = getDB();
		try {
			sqLiteDatabase.beginTransaction();
			for (String stickerId : insertMetaMap.keySet()) {
				Long packageUpdate = insertMetaMap.get(stickerId);
				ContentValues contentValues = new ContentValues();
				contentValues.put("stickerId", stickerId);
				contentValues.put("packageUpdated", packageUpdate);
				getDB().update("hy_sticker_meta_table", contentValues, "stickerId= ?", new String[] {
						String.valueOf(stickerId)});
			}
			sqLiteDatabase.setTransactionSuccessful();
		} finally {
			sqLiteDatabase.endTransaction();
		}
	}
	
	/**
	 * Counts rows matching stickerId; any query exception is reported as false, the same as no
	 * row.
	 */
	public boolean isExist(String stickerId){
		doLazyLoad();
		Cursor cursor = null;
		try {
			cursor = getDB().query("hy_sticker_meta_table", null, "stickerId= ?",
					new String[] {String.valueOf(stickerId)}, null, null, null);
			return cursor.getCount() > 0;
		} catch (Exception e) {
			return false;
		} finally {
			closeCursorSafely(cursor);
		}
	}
	
	/**
	 * Returns the first matching row's timestamp, or 0 when no row matches or the query throws, so
	 * callers cannot tell a missing sticker from a stored 0.
	 */
	public long getPackageUpdateTimeStamp(String stickerId){
		doLazyLoad();
		Cursor cursor = null;
		try {
			cursor = getDB().query("hy_sticker_meta_table", null, "stickerId= ?",
					new String[] {String.valueOf(stickerId)}, null, null, null);
			if(cursor.moveToFirst()){
				return cursor.getLong(cursor.getColumnIndex("packageUpdated"));
			}
		} catch (Exception e) {
			return 0l;
		} finally {
			closeCursorSafely(cursor);
		}
		return 0l;
	}

	/**
	 * Builds a map over all rows; if several rows share a stickerId, the one read last overwrites
	 * the earlier entries.
	 */
	public Map<String, Long> getStickerMetaMap() {
		Map<String, Long> metaMap = new HashMap<String, Long>();
		doLazyLoad();

		Cursor cursor = null;
		try {
			cursor = getDB().query("hy_sticker_meta_table", null, null,
					null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					String stickerId = cursor.getString(cursor.getColumnIndex("stickerId"));
					Long packageUpdated = cursor.getLong(cursor.getColumnIndex("packageUpdated"));
					metaMap.put(stickerId, packageUpdated);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// return whatever was read so far
		} finally {
			closeCursorSafely(cursor);
		}
		return metaMap;
	}
}
