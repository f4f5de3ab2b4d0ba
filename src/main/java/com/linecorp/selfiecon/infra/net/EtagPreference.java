/*
 * Stores and reads one etag string per integer cache key in a shared preferences file. The file is
 * opened anew on each call in multi-process mode, so a value written by one process can be read by
 * another.
 */
package com.linecorp.selfiecon.infra.net;

import android.content.Context;
import android.content.SharedPreferences;

public class EtagPreference {

    public static final String PREFERENCE_FILE_NAME = "selfieEtag";
    public static final String PREF_KEY_ETAG_PREFIX = "etag_prefix_";

    private Context context;

    public EtagPreference(Context context) {
        this.context = context;
    }

    /**
     * Writes under "etag_prefix_" plus the key, so key 42 becomes "etag_prefix_42". commit blocks
     * until the value is on disk.
     */
    public void setEtag(int cacheKey, String etag) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(PREF_KEY_ETAG_PREFIX + cacheKey, etag);
        editor.commit();
    }

    /**
     * Returns null when nothing is stored for the key.
     */
    public String getEtag(int cacheKey) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return preference.getString(PREF_KEY_ETAG_PREFIX + cacheKey, null);
    }

    public void clear() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preference.edit();
        editor.clear();
        editor.commit();
    }

}
