/*
 * A load call may hand the listener two results in turn: parsed cache data, then server data. The
 * server data is written to a temp cache entry, parsed, and only then moved onto the url's entry
 * with its new etag. A 304 reply, or a failure after cached data was delivered, leaves the
 * listener with the cached result alone. loadFromCache never touches the network.
 */
package com.linecorp.lineselfie.android.resource.net;

import android.os.SystemClock;

import com.linecorp.selfiecon.infra.net.EtagPreference;
import com.linecorp.selfiecon.infra.net.HandyJsonClientWithEtagImpl;
import com.linecorp.selfiecon.infra.net.JsonWithEtag;
import com.linecorp.selfiecon.infra.net.JsonWithEtagCacher;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;

/**
 * Delivers cached json first, then asks the server with the cached etag. The url, etag and loaded
 * flag are kept per instance between calls; a new url clears the etag and the loaded flag.
 */
public class HandyJsonClientWithCacheImpl implements HandyJsonClientWithCache {
	private static final LogObject LOG = new LogObject("line-selfie");

	private static final String CACHE_DIR = "/apiJson";
	static final int SLOW_NETWORK_EMULATION_TIME = 5000;
	static boolean emulateSlowNetwork = false;

	public static void setEmulateSlowNetwork(boolean emulateSlowNetwork) {
		HandyJsonClientWithCacheImpl.emulateSlowNetwork = emulateSlowNetwork;
	}

	BeanContainer beanContainer = BeanContainerImpl.instance();
	JsonWithEtagCacher cacher;
	
	public HandyJsonClientWithCacheImpl() {
		cacher = new JsonWithEtagCacher(beanContainer.getBean(EtagPreference.class));
		cacher.setTopCacheDir(CACHE_DIR);
	}
	
	String lastUrl;
	boolean needToLoadFromCache = true;
	boolean dataLoaded = false;
	String etag = null;

	@Override
	public void load(String url, OnLoadJsonListener listener) {

		AssertException.assertNotNull(listener);

		// On the first call lastUrl is null, so equals returns false and the state is reset; a
		// null url throws here.
		if (!url.equals(lastUrl)) {
			needToLoadFromCache = true;
			etag = null;
			dataLoaded = false;
		}

		JsonWithEtag cache = null;

		// Only the first call for a url reads the cache; repeat calls for the same url go straight
		// to the server with the stored etag.
		if (needToLoadFromCache) {
			cache = cacher.getCache(url);
			if (cache != null) {
				try {
					listener.onReadyToParse(cache);
					etag = cache.etag;
					dataLoaded = true;
				} catch (Exception e) {
					// Cached data the listener cannot parse is deleted and its etag is not kept,
					// so the server is asked for a full body.
					cacher.removeCache(url);
					LOG.warn(e);
				} finally {
					cache.cleanUp();
				}
			}
		}

		lastUrl = url;
		needToLoadFromCache = false;

		HandyJsonClientWithEtagImpl handyJsonClientWithEtag = new HandyJsonClientWithEtagImpl();
		JsonWithEtag json = null;
		// temporary cache key; the real cache entry is replaced only after parsing succeeds
		String tempUrl = url + "&tempKey=" + Math.random();
		try {
			if (emulateSlowNetwork) {
				SystemClock.sleep(SLOW_NETWORK_EMULATION_TIME);
			}
			json = handyJsonClientWithEtag.getJsonWithEtag(url, etag, null);
			if (json == null) {
				// Null means the server answered 304; the finally block still releases the client
				// and temp entry, and the listener is not called again.
				return;
			}

			cacher.putCache(tempUrl, json);
			// putCache drained the network reader into a file, so the body is reopened from the
			// temp file for parsing.
			json = cacher.getCache(tempUrl);
			try {
				listener.onReadyToParse(json);
			} finally {
				if (json != null) {
					json.cleanUp();
				}
			}
			etag = json.etag;
			dataLoaded = true;

			// Reached only after parsing succeeded, so the url's entry never receives data the
			// listener rejected.
			cacher.commitCache(tempUrl, url, etag);

		} catch (Exception e) {
			LOG.warn(e);
			// report the failure only when no data has been delivered yet
			if (!dataLoaded) {
				listener.onException(e);
			}
		} finally {
			handyJsonClientWithEtag.cleanUp();
			cacher.removeCache(tempUrl);
		}
	}

	@Override
	public void loadFromCache(String url, OnLoadJsonListener listener) {
		AssertException.assertNotNull(listener);

		JsonWithEtag cache = cacher.getCache(url);
		if (cache != null) {

			try {
				listener.onReadyToParse(cache);
				etag = cache.etag;
				dataLoaded = true;
			} catch (Exception e) {
				cacher.removeCache(url);
				LOG.warn(e);
			} finally {
				cache.cleanUp();
			}
		} else {
			try {
				listener.onReadyToParse(null);

			} catch (Exception e) {
				LOG.warn(e);
			}
		}
	}

}
