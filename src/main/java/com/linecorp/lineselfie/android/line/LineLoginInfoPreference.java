/*
 * Keeps the LINE login info (access token and mid) in a SharedPreferences file, with an in-memory
 * copy in loginInfoCache. Writes update memory at once and commit to the file later through
 * HandyExecutor, while reads use memory first and fall back to the file. A login counts only when
 * both strings are non-blank.
 */
package com.linecorp.lineselfie.android.line;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.lineselfie.android.helper.HandyExecutor;
import com.linecorp.lineselfie.android.line.model.LineLoginInfo;

import jp.quatenex.android.commons.lang.StringUtils;

public class LineLoginInfoPreference {
    public static final String PREFERENCE_FILE_NAME = "lineLoginInfo";
    public static final String PREF_KEY_ACCESS_TOKEN = "access_token";
    public static final String PREF_KEY_MID = "mid";

    private Context context;

    public LineLoginInfoPreference(Context context) {
        this.context = context;
    }

    /**
     * Stays null until a set or a successful read. clear blanks its fields instead of nulling it,
     * so later reads skip the file and return null even before the async clear commits.
     */
    LineLoginInfo loginInfoCache = null;

    public void clear() {
        // The held object is changed in place, so any caller still holding a returned
        // LineLoginInfo sees blank fields too.
        if (loginInfoCache != null) {
            loginInfoCache.accessToken = "";
            loginInfoCache.mid = "";
        }
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // MODE_MULTI_PROCESS is passed on every access to this file.
                SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = preference.edit();
                editor.clear();
                editor.commit();
            }
        });
    }

    public void setLineLoginInfo(final LineLoginInfo info) {
        if (info == null) {
            return;
        }
        // The caller's object itself is kept, not a copy, and getLineLoginInfo returns it before
        // the file commit has run.
        loginInfoCache = info;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = preference.edit();
                editor.putString(PREF_KEY_ACCESS_TOKEN, info.accessToken);
                editor.putString(PREF_KEY_MID, info.mid);
                editor.commit();
            }
        });
    }

    public LineLoginInfo getLineLoginInfo() {
        if (loginInfoCache == null) {
            SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
            String accessToken = preference.getString(PREF_KEY_ACCESS_TOKEN, null);
            String mid = preference.getString(PREF_KEY_MID, null);
            // A read with either value blank or absent caches nothing, so the file is read again
            // next call.
            if (!StringUtils.isBlank(accessToken) && !StringUtils.isBlank(mid)) {
                loginInfoCache = new LineLoginInfo(accessToken, mid);
            } else {
                return null;
            }
        }
        if (!StringUtils.isBlank(loginInfoCache.accessToken) && !StringUtils.isBlank(loginInfoCache.mid)) {
            return loginInfoCache;
        }
        return null;
    }
}
