/*
 * Builds a POST whose body is the JSON string as UTF-8, with JSON Accept and Content-type headers.
 * It adds If-None-Match and x-lct for a non-null etag and token. The last built request is kept so
 * abort can cancel it.
 */
package com.linecorp.lineselfie.android.resource.net;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.quatenex.android.common.http.HttpPostRequestStrategy;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public class HttpPostRequestStrategyWithEtag extends HttpPostRequestStrategy {
	private String jsonString;
	private HttpEntityEnclosingRequestBase httpPost;
	static final String IF_NONE_MATCH = "IF-None-Match";
	private static final String XLCT = "x-lct";
	private String etag;
	private String accessToken;

	public HttpPostRequestStrategyWithEtag(String jsonString, String etag, String accessToken) {
		this.jsonString = jsonString;
		this.etag = etag;
		this.accessToken = accessToken;
	}
	
	/**
	 * Leaves etag null, so requests from this constructor carry no If-None-Match header.
	 */
	public HttpPostRequestStrategyWithEtag(String jsonString, String accessToken) {
		this.jsonString = jsonString;
		this.accessToken = accessToken;
	}
	
	@Override
	public HttpUriRequest getHttpUriRequest(String url) {
		ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(3);
		setParams(nameValuePair);
		// The cast relies on the base strategy returning an entity-enclosing request such as a
		// POST.
		httpPost = (HttpEntityEnclosingRequestBase) super.getHttpUriRequest(url);
		if (jsonString != null) {
			try {
				StringEntity se = new StringEntity(jsonString.toString(), "UTF-8");
				httpPost.setEntity(se);
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		if (etag != null) {
			httpPost.addHeader(IF_NONE_MATCH, etag);
		}
		
		if (accessToken != null) {
			httpPost.addHeader(XLCT, accessToken);
		}
		return httpPost;
	}
	
	public void abort() {
		// Does nothing before the first getHttpUriRequest call.
		if (httpPost != null) {
			httpPost.abort();
		}
	}
}
