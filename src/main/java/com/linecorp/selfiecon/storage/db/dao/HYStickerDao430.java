/*
 * Stores each sticker item in two SQLite tables: a basic table with one column per simple field
 * (stickerId, dates, URIs, encrypted obs ids, favorite flag) and a detail table holding the whole
 * item as Gson JSON plus its face data list, linked by detail.basicDbid = basic._id. Writes build
 * both rows through getBasicContentValues and getDetailStaticContentValues inside one transaction
 * so a pair is committed or rolled back together. Reads load a basic row, then its detail row, and
 * merge them in populateItemDetailData with the basic columns overriding the JSON copy. Each
 * public method runs doLazyLoad before using getDB().
 */
package com.linecorp.selfiecon.storage.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linecorp.selfiecon.core.model.StickerItemData;
import com.linecorp.selfiecon.core.model.StickerItemData420;
import com.linecorp.selfiecon.core.model.StickerItemFaceData;
import com.linecorp.selfiecon.infra.helper.SelfieCipher;
import com.linecorp.selfiecon.infra.line.NeloWarning;
import com.linecorp.selfiecon.migration.SelfieconMigrator430;
import com.linecorp.selfiecon.storage.db.common.DBLazyLoadable;
import com.nhncorp.nelo2.android.NeloLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HYStickerDao430 extends BaseDao {

	private static final String BASIC_TABLE_NAME = "hy_sticker_basic_table";

	private static final String SINGLE_TABLE_NAME = "hy_sticker_detail_static_table";

	public HYStickerDao430(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	/**
	 * Returns the new basic row id, which is also written into the detail row as basicDbid. The
	 * caller's item gets that id assigned only when the detail insert also succeeds; otherwise the
	 * transaction is not marked successful and endTransaction rolls back the basic row. Exceptions
	 * are reported and swallowed.
	 */
	public long insert(StickerItemData stickerItemData) {
		doLazyLoad();
		SQLiteDatabase sqLiteDatabase = getDB();
		long result = -1;
		try {
			sqLiteDatabase.beginTransaction();
			final Gson gson = new Gson();

			final ContentValues basicContentValues = HYStickerDao430.getBasicContentValues(gson, stickerItemData);
			result = sqLiteDatabase.insert(BASIC_TABLE_NAME, null, basicContentValues);
			LOG.debug("insert to basic ok: " + result);
			final ContentValues detailSingleValeus = HYStickerDao430.getDetailStaticContentValues(gson, stickerItemData,
					result);
			final long detailResult = sqLiteDatabase.insert(SINGLE_TABLE_NAME, null, detailSingleValeus);
			LOG.debug("insert to detail : " + detailResult);
			if (detailResult > 0) {
				sqLiteDatabase.setTransactionSuccessful();

				stickerItemData.id = result; // sticker db id를 assign
			}
		} catch (Exception e) {
			NeloLog.error(e, NeloWarning.E3001.code, String.format(NeloWarning.E3001.formatMsg, stickerItemData.stickerId));
			LOG.error(e);
		} finally {
			sqLiteDatabase.endTransaction();
		}

		return result;
	}

	/**
	 * Writes all items in one transaction, so one failed pair discards every row inserted by this
	 * call. Exceptions are logged and swallowed, which also leaves the transaction unmarked and
	 * rolled back.
	 */
	public void insert(List<StickerItemData> stickerItemDataList) {
		doLazyLoad();
		SQLiteDatabase sqLiteDatabase = getDB();
		try {
			sqLiteDatabase.beginTransaction();
			final Gson gson = new Gson();

			// Reverses the caller's list in place, so rows are inserted last-to-first and the
			// caller sees the list reversed after the call returns.
			Collections.reverse(stickerItemDataList);
			boolean isTransactionRollback = false;
			for (StickerItemData stickerItemData : stickerItemDataList) {
				final ContentValues basicContentValues = HYStickerDao430.getBasicContentValues(gson, stickerItemData);
				final long result = sqLiteDatabase.insert(BASIC_TABLE_NAME, null, basicContentValues);
				LOG.debug("insert to basic ok: " + result);
				final ContentValues detailSingleValeus = HYStickerDao430.getDetailStaticContentValues(gson,
						stickerItemData, result);
				final long detailResult = sqLiteDatabase.insert(SINGLE_TABLE_NAME, null, detailSingleValeus);
				LOG.debug("insert to detail ok: " + detailResult);
				if(detailResult == -1){ //error
					isTransactionRollback = true;
					break;
				}
			}
			if(!isTransactionRollback){
				sqLiteDatabase.setTransactionSuccessful();
			}
		} catch (Exception e) {
			NeloLog.error(e, NeloWarning.E3002.code, String.format(NeloWarning.E3002.formatMsg));
			LOG.error(e);
		} finally {
			sqLiteDatabase.endTransaction();
		}
	}

	/**
	 * Returns 0 when no basic row has this id; otherwise returns the detail update count. The
	 * change commits only if both counts are positive. Exceptions are not caught here but still
	 * end, and so roll back, the transaction.
	 */
	public int update(long stickerDbId, StickerItemData stickerItemData) {
		doLazyLoad();
		SQLiteDatabase sqLiteDatabase = getDB();
		int result = 0;
		try {
			sqLiteDatabase.beginTransaction();
			final Gson gson = new Gson();

			final ContentValues basicContentValues = getBasicContentValues(gson, stickerItemData);
			// Puts the existing id into the values so the rewritten basic row keeps its _id and
			// stays linked to its detail row.
			basicContentValues.put(BaseColumns._ID, stickerDbId);
			result = sqLiteDatabase.update(BASIC_TABLE_NAME, basicContentValues, "_id= ?",
					new String[] {String.valueOf(stickerDbId)});
			if (result > 0) {

				final ContentValues detailSingleValeus = HYStickerDao430
						.getDetailStaticContentValues(gson, stickerItemData, stickerDbId);
				result = sqLiteDatabase.update(SINGLE_TABLE_NAME, detailSingleValeus, "basicDbid= ?", new String[] {
						String.valueOf(stickerDbId)});
				if (result > 0) {
					sqLiteDatabase.setTransactionSuccessful();
				}
			}
		} finally {
			sqLiteDatabase.endTransaction();
		}
		return result;
	}

	/**
	 * Returns true when nothing was updated and a new pair was inserted instead, false when an
	 * existing row was updated. The inserted row gets a fresh id from the database, not
	 * stickerDbId.
	 */
	public boolean insertOrUpdate(long stickerDbId, StickerItemData stickerItemData) {
		doLazyLoad();
		int result = update(stickerDbId, stickerItemData);
		if (result <= 0) {
			insert(stickerItemData);
			return true;
		}
		return false;
	}

	/**
	 * Deletes each key's detail row, then its basic row, all in one transaction. The first key for
	 * which either delete matches nothing stops the loop with result 0, which rolls back every
	 * deletion in the call; an empty list also ends with result 0.
	 */
	public void delete(List<Long> deleteKeyList) {
		doLazyLoad();
		SQLiteDatabase sqLiteDatabase = getDB();
		try {
			int result = 0;
			sqLiteDatabase.beginTransaction();
			for (long deleteKey : deleteKeyList) {
				result = sqLiteDatabase.delete(SINGLE_TABLE_NAME, "basicDbid= ?", new String[] {String.valueOf(
						deleteKey)});
				if (result == 0) {
					LOG.debug("delete basic fail:" + deleteKey);
					break;
				} else {
					result = sqLiteDatabase.delete(BASIC_TABLE_NAME, "_id= ?", new String[] {String.valueOf(
							deleteKey)});
					if (result == 0) {
						LOG.debug("delete detail fail:" + deleteKey);
						break;
					}
				}
			}
			if (result > 0) {
				sqLiteDatabase.setTransactionSuccessful();
			} else {
				LOG.info("delete deleteKeyList rollback!!");
			}
		} finally {
			sqLiteDatabase.endTransaction();
		}
	}

	/**
	 * Clears detail rows before basic rows, with no transaction, so a failure between the two
	 * calls leaves basic rows without details.
	 */
	public void deleteAll() {
		doLazyLoad();
		getDB().delete(SINGLE_TABLE_NAME, null, null);
		getDB().delete(BASIC_TABLE_NAME, null, null);
	}

	public long getItemCount() {
		doLazyLoad();
		String sql = String.format("select count(*) from %s", BASIC_TABLE_NAME);
		SQLiteStatement statement = getDB().compileStatement(sql);
		long count = statement.simpleQueryForLong();
		LOG.debug("hyStickerDao.getItemCount:" + count);
		return count;
	}
	
	public long getFavoriteItemCount() {
		doLazyLoad();
		// isFavorite is written as 1 or 0 by getBasicContentValues, so this counts favorited
		// items.
		String sql = String.format("select count(*) from %s where %s = '1'", BASIC_TABLE_NAME, "isFavorite");
		SQLiteStatement statement = getDB().compileStatement(sql);
		long count = statement.simpleQueryForLong();
		LOG.debug("hyStickerDao.getFavoriteItemCount:" + count);
		return count;
	}

	public List<StickerItemData> getItemList() {
		return getItemList(Integer.MAX_VALUE);
	}
	
	/**
	 * @param maxCountLimit - room에 저장된 아이템중에 실제 로드되는 아이템 리스트를 maxCountLimit 개수로 제한함.
	 */
	public List<StickerItemData> getItemList(int maxCountLimit) {
		doLazyLoad();
		List<StickerItemData> stickerItemDataList = new ArrayList<StickerItemData>();
		Cursor cursor = null;
		String orderBy = "date desc";
		try {
			cursor = getDB().query(BASIC_TABLE_NAME, null, null, null,
					null, null, orderBy);
			long dbId = 0l;
			int index = 0;
			StickerItemData stickerItemData;
			if (cursor.moveToFirst()) {
				do {
					stickerItemData=HYStickerDao430.populateItemBasicData(cursor, null);
					dbId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
					Cursor cursorDetail = null;
                    try {
                        cursorDetail = getDB().query(SINGLE_TABLE_NAME, null, "basicDbid= ?",
                                new String[] {String.valueOf(dbId)}, null, null, null);
                        if (cursorDetail.moveToFirst()) {
                            stickerItemData = HYStickerDao430.populateItemDetailData(cursorDetail,
                                    stickerItemData);
                            stickerItemData.index = index++;
                            stickerItemDataList.add(stickerItemData);
                        } else {
                            // A basic row without a detail row is skipped, and later rows are
                            // still read.
                            continue;
                        }
                    } finally {
                        closeCursorSafely(cursorDetail);
                    }
					// index was already incremented for the item just added, so reaching the limit
					// means maxCountLimit items are in the list.
					if(index < maxCountLimit){
						continue;
					}else{
						break;
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			closeCursorSafely(cursor);
		}
		return stickerItemDataList;
	}

	/**
	 * Returns null when either the basic or the detail row is missing, or when a read throws.
	 */
	public StickerItemData getStickerDetailSingle(long key) {
		doLazyLoad();
		Cursor cursor = null;
		Cursor cursorDetail = null;
		try {
			cursor = getDB().query(BASIC_TABLE_NAME, null, "_id= ?",
					new String[] {String.valueOf(key)}, null, null, null);
			if (cursor.moveToFirst()) {
				StickerItemData stickerItemData = HYStickerDao430.populateItemBasicData(cursor, null);
				cursorDetail = getDB().query(SINGLE_TABLE_NAME, null, "basicDbid= ?",
						new String[] {String.valueOf(key)}, null, null, null);
				if (cursorDetail.moveToFirst()) {
					stickerItemData = HYStickerDao430.populateItemDetailData(cursorDetail, stickerItemData);
					return stickerItemData;
				}
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			closeCursorSafely(cursor);
			closeCursorSafely(cursorDetail);
		}
		return null;
	}

	/**
	 * Reads only the basic table's columns; the obs ids are stored encrypted and are decrypted
	 * here. Passing null creates a new item.
	 */
	private static StickerItemData populateItemBasicData(Cursor cursor, StickerItemData stickerItemData) {
		final long dbid = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		if(stickerItemData == null) {
			stickerItemData = new StickerItemData();
		}
		stickerItemData.id = dbid;
		stickerItemData.stickerId = cursor.getString(cursor.getColumnIndex("stickerId"));
		stickerItemData.date = new Date(cursor.getLong(cursor.getColumnIndex("date")));	
		stickerItemData.thumbSquaredPngURI = cursor.getString(cursor.getColumnIndex("thumbURI"));
		stickerItemData.endJpgURI = cursor.getString(cursor.getColumnIndex("endJpgURI"));
		stickerItemData.obsIdForLine=SelfieCipher.decrypt(cursor.getString(cursor.getColumnIndex("obsIdForLine")));
        // The column name is spelled obsIdForTimeine in the table, and the same spelling is used
        // when writing and clearing.
        stickerItemData.obsIdForTimeline=SelfieCipher.decrypt(cursor.getString(cursor.getColumnIndex("obsIdForTimeine")));
		stickerItemData.favoriteDate = new Date(cursor.getLong(cursor.getColumnIndex("favoriteDate")));
		long favoriteInt = cursor.getInt(cursor.getColumnIndex("isFavorite"));
		// Any stored value other than 1 reads as not favorite.
		stickerItemData.isFavorite = favoriteInt == 1;
		return stickerItemData;
	}
	
    /**
     * The JSON copy holds every field, but the basic columns are copied over it so values changed
     * through the basic table, such as id, date and favorite state, win. Returns null when the
     * json column is null.
     */
    private static StickerItemData populateItemDetailData(Cursor detailCursor, StickerItemData basicData) {
        detailCursor.getLong(detailCursor.getColumnIndex(BaseColumns._ID));
        StickerItemData stickerItemData = null;
        String jsonString = detailCursor.getString(detailCursor.getColumnIndex("json"));
        String faceUriString = detailCursor.getString(detailCursor.getColumnIndex("faceDataListJson"));
        if (jsonString != null) {
            try {
                Gson gson = new Gson();
                // The whole item is rebuilt from JSON, then the face data list is replaced by the
                // separately stored list.
                stickerItemData = gson.fromJson(jsonString, StickerItemData.class);
                stickerItemData.faceDataList = gson.fromJson(faceUriString,
                        new TypeToken<List<StickerItemFaceData>>(){}.getType());
                
                if(basicData != null) {
                    stickerItemData.id = basicData.id;
                    stickerItemData.stickerId = basicData.stickerId;
                    stickerItemData.date = basicData.date;
                    stickerItemData.thumbSquaredPngURI = basicData.thumbSquaredPngURI;
                    stickerItemData.endJpgURI = basicData.endJpgURI;
                    stickerItemData.obsIdForLine=basicData.obsIdForLine;
                    stickerItemData.obsIdForTimeline=basicData.obsIdForTimeline;
                    stickerItemData.favoriteDate = basicData.favoriteDate;
                    stickerItemData.isFavorite = basicData.isFavorite;
                }
            } catch (Exception e) {
                // When the JSON does not parse as the current model, it is parsed as the 4.2.0
                // model and converted, so rows written before 4.3.0 still load.
                LOG.warn(e);
                // fall back to the 4.2.0 json format and migrate it
                Gson gson = new Gson();
                StickerItemData420 stickerItemData420 = gson.fromJson(jsonString, StickerItemData420.class);
                stickerItemData = SelfieconMigrator430.convert(stickerItemData420);
                stickerItemData.faceDataList = gson.fromJson(faceUriString,
                        new TypeToken<List<StickerItemFaceData>>(){}.getType());
                if(basicData != null) {
                    stickerItemData.id = basicData.id;
                    stickerItemData.stickerId = basicData.stickerId;
                    stickerItemData.date = basicData.date;
                    stickerItemData.thumbSquaredPngURI = basicData.thumbSquaredPngURI;
                    stickerItemData.endJpgURI = basicData.endJpgURI;
                    stickerItemData.obsIdForLine=basicData.obsIdForLine;
                    stickerItemData.obsIdForTimeline=basicData.obsIdForTimeline;
                    stickerItemData.favoriteDate = basicData.favoriteDate;
                    stickerItemData.isFavorite = basicData.isFavorite;
                }
            }
        }
        return stickerItemData;
    }

	/**
	 * date and favoriteDate are stored as epoch milliseconds, so both must be non-null. The obs
	 * ids are encrypted before storage and decrypted again by populateItemBasicData.
	 */
	private static ContentValues getBasicContentValues(Gson gson, StickerItemData stickerItemData) {
		final ContentValues basicContentValues = new ContentValues();
		basicContentValues.put("stickerId", stickerItemData.stickerId);
		basicContentValues.put("date", stickerItemData.date.getTime());
		basicContentValues.put("thumbURI", stickerItemData.thumbSquaredPngURI);
		basicContentValues.put("endJpgURI", stickerItemData.endJpgURI);
		basicContentValues.put("obsIdForLine", SelfieCipher.encrypt(stickerItemData.obsIdForLine));
        basicContentValues.put("obsIdForTimeine", SelfieCipher.encrypt(stickerItemData.obsIdForTimeline));
		basicContentValues.put("favoriteDate", stickerItemData.favoriteDate.getTime());
		basicContentValues.put("isFavorite", (stickerItemData.isFavorite) ? 1 : 0);
		return basicContentValues;
	}

	/**
	 * dbid is the basic row's _id and links the detail row to it. The whole item is serialized
	 * into json, including the fields the basic table also stores.
	 */
	private static ContentValues getDetailStaticContentValues(Gson gson, StickerItemData stickerItemData, long dbid) {
		final ContentValues detailSingleValeus = new ContentValues();
		detailSingleValeus.put("basicDbid", dbid);
		detailSingleValeus.put("stickerId", stickerItemData.stickerId);
		detailSingleValeus.put("faceDataListJson", gson.toJson(stickerItemData.faceDataList));
		LOG.debug("insert faceUriString:" + gson.toJson(stickerItemData.faceDataList));
		detailSingleValeus.put("json", gson.toJson(stickerItemData));
		LOG.debug("insert jsonString:" + gson.toJson(stickerItemData));
		return detailSingleValeus;
	}
	
	/**
	 * Same lookup as getStickerDetailSingle, returning null when either row is missing or a read
	 * throws; here the detail cursor is closed in its own inner finally.
	 */
	public StickerItemData getByStickerDbId(Long stickerDbid){
		doLazyLoad();

		Cursor cursor = null;
		try {
			cursor = getDB().query(BASIC_TABLE_NAME, null, "_id= ?",
					new String[]{String.valueOf(stickerDbid)}, null, null, null);
			if (cursor.moveToFirst()) {
				StickerItemData stickerItemData = HYStickerDao430.populateItemBasicData(cursor, null);
				Cursor cursorDetail = null;
				try {
					cursorDetail = getDB().query(SINGLE_TABLE_NAME, null, "basicDbid= ?",
							new String[]{String.valueOf(stickerDbid)}, null, null, null);
					if (cursorDetail.moveToFirst()) {
						stickerItemData = HYStickerDao430.populateItemDetailData(cursorDetail, stickerItemData);
						return stickerItemData;
					}
				} finally {
					closeCursorSafely(cursorDetail);
				}
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	public void deleteAllObsId() {
		LOG.debug("HYStickerDao.deleteAllObsId");
		doLazyLoad();
		// Sets both obs id columns to an empty string in every basic row directly, without going
		// through SelfieCipher.encrypt.
		String sql = String.format("UPDATE %s SET %s='', %s='';", BASIC_TABLE_NAME, "obsIdForLine", "obsIdForTimeine");
		SQLiteStatement statement = getDB().compileStatement(sql);
		statement.executeUpdateDelete();
	}
	
}
