/*
 * Keeps JSON bodies as files named by an int key derived from the url, under the internal files
 * dir plus topCacheDir. Each file's etag is stored in EtagPreference under the same key. Writes go
 * to a .json.temp file that becomes .json only when copying and closing succeed. commitCache moves
 * a finished entry from one url's key to another's, and reads return an entry only when both the
 * file and its etag exist.
 */
package com.linecorp.lineselfie.android.resource.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.CacheKeyHelper;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.PlatformUtils;

public class JsonWithEtagCacher {

	public static final LogObject LOG = new LogObject("line-selfie");
	private String cacheDir;
	private String topCacheDir;

	EtagPreference etagPreference;
	public JsonWithEtagCacher(EtagPreference etagPreference) {
		this.etagPreference = etagPreference;
	}

	public JsonWithEtag getCache(String url) {

		if (AppConfig.isDebug()) {
			LOG.debug("getCache " + url);
		}

		// cacheDir is fixed on first use, so setTopCacheDir must be called before any get, put,
		// remove or clear.
		initCacheDirIfNotInited();

		int cacheKey = CacheKeyHelper.getCacheKeyFromUrl(url);
		File file = new File(getFilePathFromCacheKey(cacheKey));
		if (!file.exists()) {
			return null;
		}

		JsonWithEtag result = new JsonWithEtag();
		result.etag = etagPreference.getEtag(cacheKey);
		// A file with no stored etag is treated as a miss.
		if (result.etag == null) {
			LOG.warn("JsonWithEtagCache getCache eTag is null!!");
			return null;
		}

		HandyProfiler profiler = new HandyProfiler(LOG);

		try {
			// The caller owns this reader and must close it, for example through cleanUp.
			result.reader = new BufferedReader(new FileReader(file));			
		} catch (Exception e) {
			LOG.warn(e);
			return null;
		} finally {
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("JsonWithEtagCacherImpl.getCache");
			}
		}
		return result;
	}

	public void setTopCacheDir(String topCacheDir) {
		this.topCacheDir = topCacheDir;
	}

	private void initCacheDirIfNotInited() {
		if (cacheDir == null) {
			cacheDir = PlatformUtils.getInternalFilesDir().getAbsolutePath() + topCacheDir;
			if (AppConfig.isDebug()) {
				LOG.debug("JsonWithEtagCacherImpl.cacheDir " + cacheDir);
			}
		}
	}

	void checkCacheDir() {
		File file = new File(cacheDir);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdirs();
		}
	}

	public void putCache(String url, JsonWithEtag jsonWithEtag) {
		LOG.debug("putCache " + url);

		initCacheDirIfNotInited();
		checkCacheDir();

		int cacheKey = CacheKeyHelper.getCacheKeyFromUrl(url);
		save(cacheKey, jsonWithEtag.reader);
		etagPreference.setEtag(cacheKey, jsonWithEtag.etag);
	}

	String getFilePathFromCacheKey(int cacheKey) {
		// For example, key 12345 gives <cacheDir>/12345.json, and a negative key keeps its minus
		// sign.
		return String.format("%s/%d.json", cacheDir, cacheKey);
	}

	String getTempFilePathFromCacheKey(int cacheKey) {
		return String.format("%s/%d.json.temp", cacheDir, cacheKey);
	}

	private void save(final int cacheKey, Reader reader) {
		if (reader == null) {
			return;
		}

		HandyProfiler profiler = new HandyProfiler(LOG);

		FileWriter fileWriter = null;
		boolean error = false;
		File temp = new File(getTempFilePathFromCacheKey(cacheKey));

		try {
			fileWriter = new FileWriter(temp);
			char[] buff = new char[1024];
			int length;

			while ((length = reader.read(buff)) > 0) {
				fileWriter.write(buff, 0, length);
			}

		} catch (Exception e) {
			error = true;
			ImageLogger.warn(e);

		} finally {
			cleanUpOnSave(cacheKey, temp, fileWriter, error);

			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("JsonWithEtagCacherImpl.save");
			}
		}
	}

	private void cleanUpOnSave(final int cacheKey, File temp, FileWriter fileWriter, boolean error) {

		if (fileWriter != null) {
			try {
				fileWriter.close();
			} catch (IOException e) {
				// A failed close also blocks the rename, so a temp file that could not be closed
				// is never published.
				error = true;
				LOG.warn(e);
			}
		}
		if (!error) {
			File newFile = new File(getFilePathFromCacheKey(cacheKey));
			// The rename replaces any older file for the key; on error the temp file stays until
			// removeCache deletes it.
			temp.renameTo(newFile);
		}
	}

	public void removeCache(String url) {
		initCacheDirIfNotInited();

		int cacheKey = CacheKeyHelper.getCacheKeyFromUrl(url);
		new File(getFilePathFromCacheKey(cacheKey)).delete();
		// The etag entry is kept, but getCache then finds no file and returns null.
		new File(getTempFilePathFromCacheKey(cacheKey)).delete();
	}

	public void clear() {
		initCacheDirIfNotInited();

		// Clears every key in the shared etag preferences file, then deletes each file directly
		// inside cacheDir.
		etagPreference.clear();

		File[] files = new File(cacheDir).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}	
		}
	}

	public void commitCache(String tempUrl, String url, String etag) {
		int cacheKey = CacheKeyHelper.getCacheKeyFromUrl(url);
		// putCache already renamed the temp url's data to its .json path, so that file is moved:
		// temp key 7 and key 3 turn 7.json into 3.json, and the etag is stored under 3.
		int cacheKeyOfTempUrl = CacheKeyHelper.getCacheKeyFromUrl(tempUrl);
		File temp = new File(getFilePathFromCacheKey(cacheKeyOfTempUrl));
		temp.renameTo(new File(getFilePathFromCacheKey(cacheKey)));

		etagPreference.setEtag(cacheKey, etag);
	}
}
