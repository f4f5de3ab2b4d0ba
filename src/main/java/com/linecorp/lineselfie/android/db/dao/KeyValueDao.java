/*
 * Contract for a string key-value store: put, get by key, and clear all.
 */
package com.linecorp.lineselfie.android.db.dao;

public interface KeyValueDao {
    public void delete();

    public void put(String key, String value);

    public String get(String key);
}
