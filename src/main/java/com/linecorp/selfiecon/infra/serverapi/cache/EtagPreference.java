/*
 * Keeps ETags in one SharedPreferences file, keyed by a fixed prefix plus a cache hash, and opens
 * the file in multi-process mode on every call.
 */
package com.linecorp.selfiecon.infra.serverapi.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class EtagPreference {
	public static final String PREF_KEY_ETAG_PREFIX = "etag_prefix_";


	public static final String PREFERENCE_FILE_NAME = "selficon_etag_file";
	private Context context;
	public EtagPreference(Context context) {
		this.context = context;
	}

	/**
	 * For example, hash 42 gives the key "etag_prefix_42"; commit writes the change synchronously
	 * before returning.
	 */
	public void setEtag(int hashCode, String eTag) {
		SharedPreferences preferences =
				context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor editor = preferences.edit();
		String key = PREF_KEY_ETAG_PREFIX + hashCode;
		editor.putString(key, eTag);
		editor.commit();
	}

	public String getEtag(int hashCode){

		SharedPreferences preferences =
				context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);

		String key = PREF_KEY_ETAG_PREFIX + hashCode;

		// Returns null when no ETag was stored for this hash.
		return preferences.getString(key, null);
	}
	/**
	 * Removes every key in the file, not only the prefixed ones.
	 */
	public void clear() {
		SharedPreferences preferences =
				context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor edit = preferences.edit();

		edit.clear();
		edit.commit();

	}
}
