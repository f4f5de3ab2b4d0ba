/*
 * Performs a GET or POST through one reused HTTP client, attaching an optional etag and token
 * through a request strategy. It hands back a reader over the body, together with the etag the
 * server returned. A 304 response yields null instead of a result, other bad status codes
 * propagate, and I/O failures become InvalidResponseException. The entity and stream of the latest
 * request are kept in fields. Callers read the returned reader and then call cleanUp, which closes
 * them and the client; a second request before that replaces the fields.
 */
package com.linecorp.selfiecon.infra.net;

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

public class HandyJsonClientWithEtagImpl implements HandyJsonClientWithEtag {

    static final LogObject LOG = new LogObject("ycon");

    public static final int MODE_HTTP_GET = 1;
    public static final int MODE_HTTP_POST = 2;

    private static final String STAG = "sTag";
    /**
     * Shared by both request methods. Each call swaps in a new strategy before executing, so
     * requests on one instance must not overlap.
     */
    HandyHttpClientImpl httpClient = new HandyHttpClientImpl();
    HttpEntity httpEntity;
    InputStream inputStream = null;

    @Override
    public JsonWithEtag getJsonWithEtag(String url, String etag, String accessToken) {
        if (AppConfig.isDebug()) {
            LOG.debug("getJsonWithEtag " + url);
        }
        httpClient.setHttpReqeustStategy(new HttpGetRequestStrategyWithEtag(etag, accessToken));
        return processHttp(url, httpClient);
    }

    @Override
    public JsonWithEtag postJsonWithEtag(String url, String etag, String jsonBodyForPostRequest) {
        if (AppConfig.isDebug()) {
            LOG.debug("postJsonWithEtag " + url);
        }
        httpClient.setHttpReqeustStategy(new HttpPostRequestStrategyWithEtag(jsonBodyForPostRequest, etag, null));
        return processHttp(url, httpClient);
    }

    /**
     * The finally block logs timing on every path, including the 304 and exception paths where
     * res.etag may still be null.
     */
    private JsonWithEtag processHttp(String url, HandyHttpClientImpl httpClient) {
        HandyProfiler profiler = new HandyProfiler(LOG);
        JsonWithEtag res = new JsonWithEtag();
        try {
            HttpResponse httpResponse = httpClient.getHttpResponse(url);
            httpEntity = httpResponse.getEntity();
            res.etag = getEtag(httpResponse);

            Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
            // Only a Content-Encoding value of "gzip", in any letter case, is decompressed; any
            // other or missing encoding passes the raw stream through.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(httpEntity.getContent());
            } else {
                inputStream = httpEntity.getContent();
            }
            res.reader = new InputStreamReader(inputStream);
            return res;
        } catch (IOException e) {
            LOG.warn(e);
            throw new InvalidResponseException(e);
        } catch (InvalidStatusCodeException e) {
            // A 304 is not rethrown; it falls through to the final return null.
            if (e.actualCode != HttpStatus.SC_NOT_MODIFIED) {
                LOG.warn(e);
                throw e;
            }
            if (AppConfig.isDebug()) {
                LOG.info("server response : " + "304 not modified");
            }
        } finally {
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug(String.format("getJsonWithEtag (%s) = %s", url, res.etag));
            }
        }
        return null;
    }


    /**
     * Closes the stream from the last request, then drains the entity, then closes the client. A
     * failure in either of the first two steps is logged and the next step still runs.
     */
    public void cleanUp() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                LOG.warn(e);
            }
        }
        if (httpEntity != null) {
            try {
                httpEntity.consumeContent();
            } catch (IOException e) {
                LOG.warn(e);
            }
        }
        httpClient.close();
    }
    /**
     * Reads the response header named "sTag"; null when it is absent.
     */
    private String getEtag(HttpResponse httpResponse) {
        Header etagHeader = httpResponse.getFirstHeader(STAG);
        return etagHeader == null ? null : etagHeader.getValue();

    }

}
