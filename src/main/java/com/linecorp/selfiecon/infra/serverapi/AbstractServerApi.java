/*
 * Shared helpers for the server API singletons. They turn a Retrofit Response body into a Reader,
 * undoing gzip when the headers ask for it, and read the cache tag from the "sTag" header. They
 * store both through ApiCacheManager under a key the caller builds. Subclasses run a call, parse
 * its body with getInputStreamReader, then call addToCache, and use isNotModified or
 * isNetworkTimeOut to sort RetrofitError failures.
 */
package com.linecorp.selfiecon.infra.serverapi;

import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheData;
import com.linecorp.selfiecon.infra.serverapi.cache.ApiCacheManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import jp.quatenex.android.commons.io.IOUtils;
import jp.quatenex.android.commons.lang.LogObject;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

abstract class AbstractServerApi {

    private static final String S_TAG_NAME = "sTag";

    protected static final LogObject LOG = LogTag.LOG_INFRA;

    /**
     * A header counts as gzip when its name contains "Content-Encoding" (case-sensitive) and its
     * value equals "gzip" in any case. Any failure while opening the body yields null, so callers
     * must accept a null Reader.
     */
    protected Reader getInputStreamReader(Response response) {
        boolean gzipEnabled = false;
        List<Header> headers = response.getHeaders();
        for (Header h : headers) {
            if (h.getName() != null && h.getName().contains("Content-Encoding")) {
                if (h.getValue().equalsIgnoreCase("gzip")) {
                    gzipEnabled = true;
                }
            }
        }
        try {
            if (gzipEnabled) {
                return new InputStreamReader(new GZIPInputStream(response.getBody().in()));
            } else {
                return new InputStreamReader(response.getBody().in());
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The reader is closed in finally even when putCache throws, so putCache has to be done with
     * the body before it returns. The key must match the one later passed to getCache.
     */
    protected void addToCache(String cacheKey, Response response) throws Exception {
        ApiCacheData data = new ApiCacheData();
        try {
            data.etag = extractEtag(response);
            data.reader = getInputStreamReader(response);
            ApiCacheManager.getInstance().putCache(cacheKey, data);
        } finally {
            IOUtils.close(data.reader);
        }
    }

    /**
     * A null response, as from a RetrofitError with no reply, counts as modified.
     */
    protected boolean isNotModified(Response response) {
        return response != null && response.getStatus() == 304;
    }

    protected boolean isNetworkTimeOut(RetrofitError error) {
        return error.getCause() instanceof SocketTimeoutException;
    }

    protected String extractEtag(Response response) {
        List<Header> headers = response.getHeaders();
        for (Header h : headers) {
            if (S_TAG_NAME.equals(h.getName())) {
                return h.getValue();
            }
        }
        return null;
    }

    protected void debugPrint(List<Header> headers) {
        LOG.info("===================================");
        for (Header h : headers) {
            LOG.info(String.format("%s:%s", h.getName(), h.getValue()));
        }
        LOG.info("===================================");
    }

    /**
     * Reads until read returns 0 or -1, so it consumes the reader; nothing can be parsed from it
     * afterwards.
     */
    protected void debugPrint(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1024];
        while (true) {
            int len = reader.read(buf);
            if (len <= 0) {
                break;
            }
            sb.append(buf, 0, len);
        }
        LOG.info("response:" + sb.toString());
    }

}
