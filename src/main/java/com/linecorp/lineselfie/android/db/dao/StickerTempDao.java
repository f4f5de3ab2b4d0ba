/*
 * Keeps saved sticker records (SaveInfo) in sticker_temp_table, with key fields in their own
 * columns and the whole object as Gson JSON. Writes go through getContentValues, which builds one
 * row from a SaveInfo. Reads go through populateItem, which rebuilds the object from the JSON and
 * then overwrites its fields from the columns, so the columns win. Each method that queries or
 * writes calls doLazyLoad before getDB, and getList and getCursor both order by _ID descending, so
 * the highest key comes first.
 */
package com.linecorp.lineselfie.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gsonex.Gson;
import com.google.gsonex.reflect.TypeToken;
import com.linecorp.lineselfie.android.db.common.DBLazyLoadable;
import com.linecorp.lineselfie.android.db.table.StickerTempTable;
import com.linecorp.lineselfie.android.edit.model.StickerInfo;
import com.linecorp.lineselfie.android.model.save.SaveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class StickerTempDao extends BaseDao {
	final private static String TABLE_NAME = "sticker_temp_table";

	public StickerTempDao(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	/**
	 * All deletes share one transaction: if any delete throws, endTransaction runs without
	 * setTransactionSuccessful and none of them is committed. An empty list deletes nothing.
	 */
	public void delete(List<Long> deleteKeyList) {

		this.doLazyLoad();

		SQLiteDatabase db = getDB();

		try {
			db.beginTransaction();

			for (long key : deleteKeyList) {
				db.delete(TABLE_NAME, StickerTempTable.COLUMNS._ID + "= ?",
						new String[] { String.valueOf(key) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	public void insert(List<SaveInfo> list) {

		this.doLazyLoad();

		SQLiteDatabase db = getDB();

		try {
			db.beginTransaction();

			Gson gson = new Gson();
			// Reverses the caller's list in place before inserting; since SQLite normally gives
			// each new row a larger _ID, the list's first item gets the highest key and so comes
			// first in getList. E.g. [A, B, C] is inserted as C, B, A.
			Collections.reverse(list);
			for (SaveInfo saveInfo : list) {
				ContentValues values = getContentValues(gson, saveInfo);
				db.insert(TABLE_NAME, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void insertOrUpdate(long key, SaveInfo saveInfo) {
		this.doLazyLoad();

		Gson gson = new Gson();

		ContentValues values = getContentValues(gson, saveInfo);

		// The given key goes into _ID so that the fallback insert keeps it instead of taking a new
		// one.
		values.put(StickerTempTable.COLUMNS._ID, key);
		int updated = getDB().update(TABLE_NAME, values,
				StickerTempTable.COLUMNS._ID + "= ?",
				new String[] { String.valueOf(key) });

		if (updated <= 0) {
			getDB().insert(TABLE_NAME, null, values);
		}
	}

	public void deleteAll() {
		this.doLazyLoad();

		getDB().delete(TABLE_NAME, null, null);
	}

	public static StickerInfo populateItem(Cursor c) {

		long key = c.getLong(c.getColumnIndex(StickerTempTable.COLUMNS._ID));
		SaveInfo saveInfo = null;
		String json = c.getString(c
				.getColumnIndex(StickerTempTable.COLUMNS.JSON));

		// A null JSON column leaves saveInfo null, so the StickerInfo carries a null SaveInfo; a
		// parse or column failure is logged and keeps whatever was set before the exception.
		if (json != null) {

			try {
				Gson gson = new Gson();
				saveInfo = gson.fromJson(json, new TypeToken<SaveInfo>() {
				}.getType());
				saveInfo.stickerSetId = c
						.getString(c
								.getColumnIndex(StickerTempTable.COLUMNS.STICKERSET_ID));
				saveInfo.stickerId = c.getString(c
						.getColumnIndex(StickerTempTable.COLUMNS.STICKER_ID));
				saveInfo.date = new Date(c.getLong(c
						.getColumnIndex(StickerTempTable.COLUMNS.DATE)));
				saveInfo.faceJpgURI = c
						.getString(c
								.getColumnIndex(StickerTempTable.COLUMNS.FACE_BITMAP_URI));
				saveInfo.thumbRoundedPngURI = c
						.getString(c
								.getColumnIndex(StickerTempTable.COLUMNS.THUMB_ROUNDED_URI));
				saveInfo.thumbSquaredPngURI = c
						.getString(c
								.getColumnIndex(StickerTempTable.COLUMNS.THUMB_SQUARED_URI));
				saveInfo.endJpgURI = c.getString(c
						.getColumnIndex(StickerTempTable.COLUMNS.END_JPG_URI));
				saveInfo.obsId = c.getString(c
						.getColumnIndex(StickerTempTable.COLUMNS.OBS_ID));

				// A stored 0 becomes a Date at time 0, not null.
				saveInfo.favoriteDate = new Date(c.getLong(c
						.getColumnIndex(StickerTempTable.COLUMNS.FAVORITE_DATE)));

				// Only a stored 1 counts as a favorite.
				saveInfo.isFavorite = c
						.getInt(c.getColumnIndex(StickerTempTable.COLUMNS.IS_FAVORITE)) == 1;
			} catch (Exception e) {
				LOG.warn(e);
			}

		}

		StickerInfo saveInfoItem = new StickerInfo(key, saveInfo);

		return saveInfoItem;

	}

	public List<StickerInfo> getList() {

		this.doLazyLoad();

		List<StickerInfo> saveInfoList = new ArrayList<StickerInfo>();
		Cursor c = null;

		try {
			String table = TABLE_NAME;
			String orderBy = StickerTempTable.COLUMNS._ID + " desc";
			c = getDB().query(table, null, null, null, null, null, orderBy);

			if (c.moveToFirst()) {

				do {

					StickerInfo saveInfo = populateItem(c);

					saveInfoList.add(saveInfo);

				} while (c.moveToNext());
			}

			// An empty table gives an empty list; null is returned only when the query or cursor
			// reading throws.
			return saveInfoList;

		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (c != null)
				c.close();
		}

		return null;
	}

	private static ContentValues getContentValues(Gson gson, SaveInfo saveInfo) {
		ContentValues values = new ContentValues();

		values.put(StickerTempTable.COLUMNS.STICKERSET_ID, saveInfo.stickerSetId);
		values.put(StickerTempTable.COLUMNS.STICKER_ID, saveInfo.stickerId);
		// date and favoriteDate must be non-null, since getTime is called on both.
		values.put(StickerTempTable.COLUMNS.DATE, saveInfo.date.getTime());
		values.put(StickerTempTable.COLUMNS.FACE_BITMAP_URI, saveInfo.faceJpgURI);
		values.put(StickerTempTable.COLUMNS.THUMB_ROUNDED_URI, saveInfo.thumbRoundedPngURI);
		values.put(StickerTempTable.COLUMNS.THUMB_SQUARED_URI, saveInfo.thumbSquaredPngURI);
		values.put(StickerTempTable.COLUMNS.END_JPG_URI, saveInfo.endJpgURI);
		values.put(StickerTempTable.COLUMNS.OBS_ID, saveInfo.obsId);
		values.put(StickerTempTable.COLUMNS.FAVORITE_DATE, saveInfo.favoriteDate.getTime());
		values.put(StickerTempTable.COLUMNS.IS_FAVORITE, saveInfo.isFavorite ? 1 : 0);

		values.put(StickerTempTable.COLUMNS.JSON, gson.toJson(saveInfo));
		return values;
	}

	public Cursor getCursor() {

		this.doLazyLoad();

		Cursor c = null;

		try {
			String table = TABLE_NAME;
			String orderBy = StickerTempTable.COLUMNS._ID + " desc";
			c = getDB().query(table, null, null, null, null, null, orderBy);

		} catch (Exception e) {
			LOG.warn(e);
		}

		// Null if the query threw; otherwise the caller owns the open cursor and must close it.
		return c;
	}
}
