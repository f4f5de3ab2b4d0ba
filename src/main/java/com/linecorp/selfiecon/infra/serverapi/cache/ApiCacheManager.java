/*
 * Stores API responses as files named by a hash of their URL, and keeps each response's ETag in
 * EtagPreference under the same hash. The singleton is created lazily, and setContext must be
 * called before the first getInstance; the cache directory path is resolved on first use. putCache
 * streams a reader into a temp file and renames it into place. getCache returns a reader plus the
 * ETag only when both the file and the ETag exist. commitCache moves an entry from one URL's key
 * to another URL's key.
 */
package com.linecorp.selfiecon.infra.serverapi.cache;

import android.content.Context;

import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.utils.UrlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.PlatformUtils;

public class ApiCacheManager {
	/**
	 * This is read only in init, so EtagPreference is built with whatever context is set at that
	 * moment.
	 */
	private static Context context;
	protected static final LogObject LOG = LogTag.LOG_INFRA;

	protected final static String DEFAULT_CACHE_DIR = "cache";

	private EtagPreference etagPreference;
	private String topCacheDir;

	private static volatile ApiCacheManager instance;
	private String cacheDir;

	public static void setContext(Context context){
		ApiCacheManager.context = context;
	}

	private ApiCacheManager() {

	}

	/**
	 * Double-checked locking: the volatile field is assigned only after init completes, so other
	 * threads never see an instance that is only partly set up.
	 */
	public static ApiCacheManager getInstance() {
		if (instance == null) {
			synchronized (ApiCacheManager.class) {
				if (instance == null) {
					ApiCacheManager newInstance = new ApiCacheManager();
					newInstance.init();
					instance = newInstance;
				}
			}
		}

		return instance;
	}

	private void init() {
		etagPreference = new EtagPreference(context);
		setTopCacheDir(DEFAULT_CACHE_DIR);
	}

	/**
	 * Returns null when the file is missing, the ETag is missing or the file cannot be opened.
	 * Otherwise the caller owns the open reader and should call cleanUp on the result.
	 */
	public ApiCacheData getCache(String path) {
		if (AppConfig.isDebug()) {
			LOG.debug("getCache " + path);
		}

		initCacheDirIfNotInited();

		int hashCode = UrlUtils.getUrlHash(path);

		File file = new File(getFilePathFromCacheKey(hashCode));

		if (!file.exists()) {
			return null;
		}

		ApiCacheData apiCacheData = new ApiCacheData();
		apiCacheData.etag = etagPreference.getEtag(hashCode);

		if (apiCacheData.etag == null) {
			LOG.warn("ApiCacheManager getCache eTag is null!!");
			return null;
		}

		try {
			apiCacheData.reader = new BufferedReader(new FileReader(file));
		} catch (Exception e) {
			LOG.warn(e);
			return null;
		}

		return apiCacheData;
	}
	
	/**
	 * Works like getCache but opens nothing, and still returns null when the body file is absent,
	 * even if an ETag is stored.
	 */
	public String getCacheEtagOnly(String path) {
		if (AppConfig.isDebug()) {
			LOG.debug("getCacheEtagOnly " + path);
		}

		initCacheDirIfNotInited();

		int hashCode = UrlUtils.getUrlHash(path);

		File file = new File(getFilePathFromCacheKey(hashCode));

		if (!file.exists()) {
			return null;
		}

		return etagPreference.getEtag(hashCode);
	}

	public void setTopCacheDir(String topCacheDirName) {
		this.topCacheDir = topCacheDirName;
	}

	private void initCacheDirIfNotInited() {
		if (cacheDir == null) {

			// The directory name is appended to the files dir path with no separator. Once
			// computed, the path is kept, so calling setTopCacheDir after first use no longer
			// changes it.
			cacheDir = PlatformUtils.getInternalFilesDir().getAbsolutePath() + topCacheDir;
			if (AppConfig.isDebug()) {
				LOG.debug("ApiCacheManager.cacheDir " + cacheDir);
			}
		}
	}

	void checkCacheDir() {
		File dir = new File(cacheDir);

		if (!dir.exists() || !dir.isDirectory()) {
			dir.mkdirs();
		}
	}



	/**
	 * Entries without an ETag are not stored. The body is saved before the ETag is recorded; a
	 * null reader saves nothing, but the ETag is still recorded.
	 */
	public void putCache(String url, ApiCacheData apiCacheData) {
		if (apiCacheData.etag == null) {
			return;
		}

		LOG.debug("putCache " + url);

		initCacheDirIfNotInited();
		checkCacheDir();

		int hashCode = UrlUtils.getUrlHash(url);

		save(hashCode, apiCacheData.reader);

		etagPreference.setEtag(hashCode, apiCacheData.etag);
	}

	String getFilePathFromCacheKey(int hashCode) {
		return String.format("%s/%d.json", cacheDir, hashCode);
	}

	String getTempFilePathFromCacheKey(int hashCode) {
		return String.format("%s/%d.json.temp", cacheDir, hashCode);
	}

	/**
	 * Copies the reader in 1024-char chunks into hash.json.temp, then renames that file over
	 * hash.json, so a failed write never leaves a partial body under the final name. On any
	 * failure, both the temp file and the previous body are deleted.
	 */
	private void save(int hashCode, Reader reader) {
		if (reader == null) {
			return;
		}

		HandyProfiler profiler = new HandyProfiler(LOG);
		FileWriter writer = null;
		boolean isErrorRaised = false;
		File file = new File(getTempFilePathFromCacheKey(hashCode));

		try {
			writer = new FileWriter(file);
			int len = 0;
			char[] buf = new char[1024];

			while ((len = reader.read(buf)) > 0) {
				writer.write(buf, 0, len);
			}
		} catch (Exception e) {
			isErrorRaised = true;
			LOG.warn(e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					isErrorRaised = true;
					LOG.warn(e);
				}
			}
			// only replace the cache file when the temp file was fully written
			if (!isErrorRaised) {
				file.renameTo(new File(getFilePathFromCacheKey(hashCode)));
			} else {
				file.delete();
				new File(getFilePathFromCacheKey(hashCode)).delete();
			}

			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("ApiCacheManager.save");
			}
		}
	}

	/**
	 * The stored ETag is left in place; later lookups still return null because they check for the
	 * file first.
	 */
	public void removeCache(String url) {
		initCacheDirIfNotInited();
		int hashCode = UrlUtils.getUrlHash(url);

		new File(getFilePathFromCacheKey(hashCode)).delete();
		new File(getTempFilePathFromCacheKey(hashCode)).delete();
	}

	/**
	 * Deletes every stored ETag and each entry directly inside the cache directory; listFiles
	 * yields null when the directory does not exist, so nothing is deleted then.
	 */
	public void clear() {
		initCacheDirIfNotInited();

		etagPreference.clear();

		File dir = new File(cacheDir);
		File[] files = dir.listFiles();

		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}

	}

	/**
	 * Moves the body cached under tempUrl's hash to url's hash and records etag for url; the ETag
	 * entry for tempUrl is not removed.
	 */
	public void commitCache(String tempUrl, String url, String etag) {
		int hashCode = UrlUtils.getUrlHash(url);
		File file = new File(getFilePathFromCacheKey(UrlUtils.getUrlHash(tempUrl)));
		File renameTo = new File(getFilePathFromCacheKey(hashCode));
		file.renameTo(renameTo);
		etagPreference.setEtag(hashCode, etag);
	}
}
