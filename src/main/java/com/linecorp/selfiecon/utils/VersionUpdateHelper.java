/*
 * Lazily created singleton that detects a change of the installed app's version code. It compares
 * the code saved in BasicPreference with the running app's code, saves the current one, and
 * reports whether they differed. The curVersionCode field is filled by checkVersionUpdate and read
 * by onVersionUpdated, so that hook only sees a correct value when called from the check.
 */
package com.linecorp.selfiecon.utils;

import android.content.Context;

import com.linecorp.selfiecon.infra.annotation.NotMainThread;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.storage.db.dao.HYKeyValueDao;
import com.linecorp.selfiecon.storage.preference.BasicPreference;
import com.linecorp.selfiecon.utils.device.DeviceUtils;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class VersionUpdateHelper {
	private final static LogObject LOG = new LogObject("version");
	private static VersionUpdateHelper instance;

	private static Context context;
	int curVersionCode = 0;

	public static void setContext(Context c) {
		context = c;
	}

	private VersionUpdateHelper() {
	}

	public static VersionUpdateHelper instance() {
		if (instance == null) {
			instance = new VersionUpdateHelper();
		}
		return instance;
	}

	/**
	 * Marked off the main thread because it loads a database container. Cases: stored equals
	 * current gives false; stored 0 is taken as no record, so the current code is saved and false
	 * returned; otherwise, e.g. stored 105 and current 110, the hook runs, 110 is saved and true
	 * returned. A lower current code also counts as an update.
	 */
	@NotMainThread
	public boolean checkVersionUpdate() {
		DBContainer dbContainer = new DBContainer();
		BasicPreference basicPreference = BasicPreference.instance();
		try {
			if (AppConfig.isDebug()) {
				LOG.debug("=== checkVersionUpdate BEGIN ===");
			}
			dbContainer.doLazyLoad();
			curVersionCode = DeviceUtils.getAppVersionCode();

			HYKeyValueDao keyValueDao = dbContainer.hyKeyValueDao;
			int latestVersion = basicPreference.getLatestAppVersionCode();

			if (AppConfig.isDebug()) {
				LOG.debug("=== latest ver: " + latestVersion + " / current ver: " + curVersionCode + " ===");
			}

			if (latestVersion == curVersionCode) {
				return false;
			}

			if (latestVersion == 0) {
				basicPreference.setLatestAppVersionCode(curVersionCode);
				return false;
			}

			onVersionUpdated(latestVersion, keyValueDao);
			basicPreference.setLatestAppVersionCode(curVersionCode);
			return true;
		} catch (Exception e) {
			// On an exception the stored code is not updated, so the next call compares against
			// the same old value again.
			LOG.warn(e);
			return false;
		} finally {
			// The container is closed on every path, including the early returns above.
			dbContainer.close();
			if (AppConfig.isDebug()) {
				LOG.debug("=== checkVersionUpdate END ===");
			}
		}
	}

	private void onVersionUpdated(int oldVersionCode, final HYKeyValueDao keyValueDao) {
		if (AppConfig.isDebug()) {
			LOG.info(String.format("onVersionUpdated oldVersionCode(%d) -> curVersionCode (%d)", oldVersionCode,
					curVersionCode));
		}
	}
}
