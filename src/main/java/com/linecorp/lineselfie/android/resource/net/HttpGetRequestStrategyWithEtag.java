/*
 * Adds headers to the base GET request: If-None-Match when an etag is given, and x-lct when a
 * token is given.
 */
package com.linecorp.lineselfie.android.resource.net;

import jp.quatenex.android.common.http.HttpGetRequestStrategy;

import org.apache.http.client.methods.HttpUriRequest;

public class HttpGetRequestStrategyWithEtag extends HttpGetRequestStrategy {
	
	/**
	 * HTTP header names are case-insensitive, so this spelling is read as If-None-Match.
	 */
	private static final String IF_NONE_MATCH = "IF-None-Match";
	private static final String XLCT = "x-lct";
	private String etag;
	private String accessToken;

	public HttpGetRequestStrategyWithEtag(String etag, String accessToken) {
		this.etag = etag;
		this.accessToken = accessToken;
	}
	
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
