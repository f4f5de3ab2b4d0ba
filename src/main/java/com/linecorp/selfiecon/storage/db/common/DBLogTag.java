/*
 * Log tag passed to DBContainer's LogObject for database messages.
 */
package com.linecorp.selfiecon.storage.db.common;

public class DBLogTag {
	/** デバッグタグ */
	public static final String TAG = "database";
}
