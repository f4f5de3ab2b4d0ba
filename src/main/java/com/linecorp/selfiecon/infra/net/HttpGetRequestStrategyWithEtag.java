/*
 * Extends the library GET strategy by adding headers to the request the parent builds. An
 * IF-None-Match header carries the given etag and an x-lct header carries the access token, each
 * added only when its value is non-null.
 */
package com.linecorp.selfiecon.infra.net;

import jp.quatenex.android.common.http.HttpGetRequestStrategy;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * <pre>
 * <b>GET 요청 전략.</b>
 * - 아래 생성자에서 전달받은 etag를 "IF-None-Match" 헤더로 담아서 요청을 합니다.
 * </pre>
 *
 */
public class HttpGetRequestStrategyWithEtag extends HttpGetRequestStrategy {

    private String etag;
    private String accessToken;

    /**
     * @param etag : 서버에 전달할 etag.
     */
    public HttpGetRequestStrategyWithEtag(String etag, String accessToken) {
        this.etag = etag;
        this.accessToken = accessToken;
    }

    /**
     * HTTP header names are case-insensitive, so this spelling matches If-None-Match.
     */
    private static final String IF_NONE_MATCH = "IF-None-Match";
    private static final String XLCT = "x-lct";

    @Override
    public HttpUriRequest getHttpUriRequest(String url) {
        HttpUriRequest request = super.getHttpUriRequest(url);
        if (etag != null) {
            request.addHeader(IF_NONE_MATCH, etag);
        }
        if (accessToken != null) {
            request.addHeader(XLCT, accessToken);
        }
        return request;
    }

}
