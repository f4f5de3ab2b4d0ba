/*
 * Persists string settings as rows of hy_key_value_pair, one per _key. put writes through
 * insert-then-update, get reads one value and delete clears the table. Each method opens the
 * database lazily first.
 */
package com.linecorp.selfiecon.storage.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.linecorp.selfiecon.storage.db.common.DBLazyLoadable;

import jp.quatenex.android.commons.AppConfig;

public class HYKeyValueDao extends BaseDao {

	public HYKeyValueDao(DBLazyLoadable loadable) {
		super(loadable);
	}


	public void delete()
	{
		super.doLazyLoad();
		getDB().delete("hy_key_value_pair", null, null);
	}

	/**
	 * key/valueのデータをDBに保存
	 * 
	 * insertを試み、失敗した場合はupdateに切り替える
	 * 
	 * @param key
	 * @param value
	 */
	public void put(String key, String value) {
		super.doLazyLoad();
		if (AppConfig.isDebug())
			LOG.info(String.format("KeyValueDaoImpl.put (%s, %s)", key, value));
		ContentValues values = new ContentValues();
		values.put("_key", key);
		values.put("_value", value);

		long err = insertWithoutWarn("hy_key_value_pair", null, values);

		if (err == -1) {
			// Runs whenever insertWithoutWarn reports -1 and overwrites _value for the matching
			// key; if the insert failed for another reason and no row matches, nothing is stored.
			getDB().update("hy_key_value_pair", values, "_key" + "= ?",
					new String[] { key });
		}
	}

	/**
	 * keyに対応するデータをDBから取得
	 * 
	 * @param key
	 * @return 該当データがない場合はnull
	 */
	public String get(String key) {
		super.doLazyLoad();
		Cursor cursor = null;
		try {
			cursor = getDB().query("hy_key_value_pair", null,
					"_key" + "= ?", new String[] { key }, null, null, null);

			if (cursor.moveToFirst()) {
				String value = cursor.getString(cursor
						.getColumnIndex("_value"));
				if (AppConfig.isDebug()) {
					LOG.info(String.format("KeyValueDaoImpl.get (%s, %s)", key, value));
				}
				return value;
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			closeCursorSafely(cursor);
		}
		// null covers both a missing key and a query failure, which is logged.
		return null;
	}

}
