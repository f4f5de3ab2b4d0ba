/*
 * Keeps the saved login, an access token and a mid, both in memory and in a shared-preferences
 * file, with each value stored encrypted through SelfieCipher. Writes and clears reach the file
 * later through HandyExecutor. getLineLoginInfo reads the file synchronously and fills the
 * in-memory copy on first use.
 */
package com.linecorp.selfiecon.line;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.selfiecon.infra.helper.SelfieCipher;
import com.linecorp.selfiecon.line.model.LineLoginInfo;
import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;

import jp.quatenex.android.commons.lang.StringUtils;

public class LineLoginInfoPreference {
	private Context context;

	public static final String PREFERENCE_FILE_NAME = "lineLoginInfo";
	public static final String PREF_KEY_ACCESS_TOKEN = "access_token";
	public static final String PREF_KEY_MID = "mid";

	/**
	 * Once set, this copy takes precedence over the file; clear blanks its fields instead of
	 * dropping it, so getLineLoginInfo returns null at once, before the file is cleared.
	 */
	LineLoginInfo loginInfoCache = null;

	public LineLoginInfoPreference(Context context) {
		this.context = context;
	}

	public void clear() {
		if (loginInfoCache != null) {
			loginInfoCache.accessToken = "";
			loginInfoCache.mid = "";
		}

		HandyExecutor.execute(new Runnable() {
			@Override
			public void run() {
				SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor edit = pref.edit();
				edit.clear();
				edit.commit();
			}
		});
	}

	/**
	 * A null info is ignored, leaving any earlier login in place; the in-memory copy changes
	 * immediately and the file write follows.
	 */
	public void setLineLoginInfo(final LineLoginInfo info) {
		if (info != null) {
			loginInfoCache = info;

			HandyExecutor.execute(new Runnable() {
				@Override
				public void run() {
					SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
					SharedPreferences.Editor edit = pref.edit();
					edit.putString(PREF_KEY_ACCESS_TOKEN, SelfieCipher.encrypt(info.accessToken));
					edit.putString(PREF_KEY_MID, SelfieCipher.encrypt(info.mid));
					edit.commit();
				}
			});
		}
	}

	/**
	 * Blank stored values return null without caching anything, so the file is read again on the
	 * next call.
	 */
	public LineLoginInfo getLineLoginInfo() {
		if (loginInfoCache == null) {
			String accessToken, mid;

			SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
			accessToken = pref.getString(PREF_KEY_ACCESS_TOKEN, null);
			mid = pref.getString(PREF_KEY_MID, null);

			if (StringUtils.isBlank(accessToken)|| StringUtils.isBlank(mid))
				return null;

			loginInfoCache = new LineLoginInfo(SelfieCipher.decrypt(accessToken), SelfieCipher.decrypt(mid));
		}

		if (StringUtils.isBlank(loginInfoCache.accessToken)|| StringUtils.isBlank(loginInfoCache.mid))
			return null;

		return loginInfoCache;
	}
}
