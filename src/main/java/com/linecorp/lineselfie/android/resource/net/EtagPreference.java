/*
 * Persists etags as strings in one shared preferences file, keyed by the prefix plus an int cache
 * key, so cache key 42 maps to etag_prefix_42.
 */
package com.linecorp.lineselfie.android.resource.net;

import android.content.Context;
import android.content.SharedPreferences;

public class EtagPreference {
	public static final String PREF_KEY_ETAG_PREFIX = "etag_prefix_";
	public static final String PREFERENCE_FILE_NAME = "selfieEtag";

	private Context context;
	
	public EtagPreference(Context context) {
		this.context = context;
	}
	
	public void setEtag(int cacheKey, String etag) {
		// The preferences are fetched anew on each call in multi-process mode, and commit writes
		// synchronously before returning.
		SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
			
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(PREF_KEY_ETAG_PREFIX + cacheKey, etag);
		editor.commit();		
	}

	public String getEtag(int cacheKey) {
		SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
		// Returns null when no etag was stored for this key.
		return preference.getString(PREF_KEY_ETAG_PREFIX + cacheKey, null);
	}

	public void clear() {
		SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor edit = preference.edit();
		edit.clear();
		edit.commit();
	}
}
