/*
 * Persists string pairs in the key_value_pair table, opening the database on demand before each
 * operation. put works as an upsert: it tries an insert and, when that reports -1, updates the row
 * whose _key matches.
 */
package com.linecorp.lineselfie.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.linecorp.selfiecon.storage.db.common.DBLazyLoadable;
import com.linecorp.selfiecon.storage.db.dao.BaseDao;

import jp.quatenex.android.commons.AppConfig;

public class KeyValueDaoImpl extends BaseDao implements KeyValueDao {

    public KeyValueDaoImpl(DBLazyLoadable loadable) {
        super(loadable);
    }

    @Override
    public void delete() {
        doLazyLoad();
        getDB().delete("key_value_pair", null, null);
    }

    @Override
    public void put(String key, String value) {
        doLazyLoad();
        if (AppConfig.isDebug()) {
            LOG.info(String.format("KeyValueDaoImpl.put (%s, %s)", key, value));
        }
        ContentValues values = new ContentValues();
        values.put("_key", key);
        values.put("_value", value);

        // An insert failure for any reason, not only a duplicate key, falls through to the update.
        // The update changes nothing if no row has this key.
        if (insertWithoutWarn("key_value_pair", null, values) == -1) {
            getDB().update("key_value_pair", values, "_key= ?", new String[] { key });
        }

    }

    @Override
    public String get(String key) {
        doLazyLoad();

        String value;
        Cursor cursor = null;
        try {
            cursor = getDB().query("key_value_pair", null, "_key= ?",
                    new String[] { key }, null, null, null);

            // A missing key returns null, as does any exception during the query or read. The
            // finally block still closes the cursor.
            if (false == cursor.moveToFirst()) {
                return null;
            }
            value = cursor.getString(cursor.getColumnIndex("_value"));

        } catch (Exception e) {
            LOG.warn(e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (AppConfig.isDebug()) {
            LOG.info(String.format("KeyValueDaoImpl.get (%s, %s)", key, value));
        }
        return value;
    }

}
