/*
 * Sends one GET or POST through a request strategy that adds etag and token headers. It wraps the
 * response body in a reader, gunzipping it when the response says gzip, and pairs it with the etag
 * from the response header named by STAG. A 304 status yields null instead of a result. The stream
 * and entity stay in fields until cleanUp closes them along with the client, so the returned
 * reader is usable only until cleanUp runs.
 */
package com.linecorp.lineselfie.android.resource.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * HandyJsonClient
 * <p>
 * Get json from web together with its etag.
 * 
 */

public class HandyJsonClientWithEtagImpl implements HandyJsonClientWithEtag {

	public static final int MODE_HTTP_GET = 1;

	public static final int MODE_HTTP_POST = 2;

	private static final String STAG = "sTag";

	static final LogObject LOG = new LogObject("line-selfie");

	HttpEntity httpEntity;

	HandyHttpClientImpl httpClient;

	InputStream is = null;

	public HandyJsonClientWithEtagImpl() {
		httpClient = new HandyHttpClientImpl();
	}

	@Override
	public JsonWithEtag getJsonWithEtag(String url, String etag, String accessToken) {
		if (AppConfig.isDebug()) {
			LOG.debug("getJsonWithEtag " + url);
		}
		// The strategy carries the etag and token; a null for either leaves its header off.
		httpClient.setHttpReqeustStategy(new HttpGetRequestStrategyWithEtag(etag, accessToken));

		return processHttp(url, httpClient);
	}
	
	@Override
	public JsonWithEtag postJsonWithEtag(String url, String etag,
			String jsonBodyForPostRequest) {
		if (AppConfig.isDebug()) {
			LOG.debug("postJsonWithEtag " + url);
		}
		// from parameter, setHttpReqeustStategy()
		httpClient.setHttpReqeustStategy(new HttpPostRequestStrategyWithEtag(jsonBodyForPostRequest, etag, null));

		return processHttp(url, httpClient);
	}

	private JsonWithEtag processHttp(String url, HandyHttpClientImpl httpClient) {
		HandyProfiler profiler = new HandyProfiler(LOG);

		JsonWithEtag res = new JsonWithEtag();

		try {
			HttpResponse httpResponse = httpClient.getHttpResponse(url);
			httpEntity = httpResponse.getEntity();

			res.etag = getEtag(httpResponse);

			Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
			// The check ignores case, so gzip and GZIP both decompress; any other or missing
			// encoding reads the raw stream.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(httpEntity.getContent());

			} else {
				is = httpEntity.getContent();
			}

			res.reader = new InputStreamReader(is);

		} catch (IOException e) {
			LOG.warn(e);
			// I/O failures reach the caller unchecked, as InvalidResponseException.
			throw new InvalidResponseException(e);
			
		} catch (InvalidStatusCodeException e) {
			// A 304 reply to If-None-Match means the caller's cached copy is current; other status
			// errors are rethrown.
			if (e.actualCode == HttpStatus.SC_NOT_MODIFIED) {
				if (AppConfig.isDebug()) {
					LOG.info("server response : 304 not modified");
				}
				return null;			
			} else {
				LOG.warn(e);
				throw e;
			}

		} finally {
			if (AppConfig.isDebug()) {
				// Runs on success, on 304 and on failure alike.
				profiler.tockWithDebug(String.format("getJsonWithEtag (%s) = %s", url, res.etag));
			}
		}

		return res;
	}

	public void cleanUp() {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				LOG.warn(e);
			}
		}
		if (httpEntity != null) {
			try {
				// Consuming the entity drains any unread body so its resources are released before
				// the client closes.
				httpEntity.consumeContent();

			} catch (IOException e) {
				LOG.warn(e);
			}
		}
		httpClient.close();
	}

	private String getEtag(HttpResponse httpResponse) {
		Header etagHeader = httpResponse.getFirstHeader(STAG);
		return etagHeader == null? null : etagHeader.getValue();
	}
}
