/*
 * Builds a POST request from the library strategy. When a body string is given, it sets it as a
 * UTF-8 JSON entity with JSON Accept and Content-type headers. It adds IF-None-Match and x-lct
 * headers for whichever of etag and token is non-null. The built request is kept so that abort can
 * cancel it; abort does nothing before getHttpUriRequest has run.
 */
package com.linecorp.selfiecon.infra.net;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;

import jp.quatenex.android.common.http.HttpPostRequestStrategy;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public class HttpPostRequestStrategyWithEtag extends HttpPostRequestStrategy {

    private String jsonString;
    private String etag;
    private String accessToken;
    private HttpEntityEnclosingRequestBase httpPost;

    public HttpPostRequestStrategyWithEtag(String jsonForPostRequest, String etag, String accessToken) {
        this.jsonString = jsonForPostRequest;
        this.etag = etag;
        this.accessToken = accessToken;
    }

    /**
     * Leaves etag null, so this form never sends IF-None-Match.
     */
    public HttpPostRequestStrategyWithEtag(String jsonForPostRequest, String accessToken) {
        this.jsonString = jsonForPostRequest;
        this.accessToken = accessToken;
    }

    static final String IF_NONE_MATCH = "IF-None-Match";
    private static final String XLCT = "x-lct";

    @Override
    public HttpUriRequest getHttpUriRequest(String url) {
        ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(3);
        setParams(nameValuePair);

        // The cast relies on the parent returning an entity-enclosing request such as a POST.
        httpPost = (HttpEntityEnclosingRequestBase) super.getHttpUriRequest(url);
        if (jsonString != null) {
            try {
                StringEntity se = new StringEntity(jsonString.toString(), "UTF-8");
                httpPost.setEntity(se);
                // setHeader replaces any same-named header the parent added, whereas the etag and
                // token below use addHeader.
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

            } catch (UnsupportedCharsetException e) {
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
        if (httpPost != null) {
            httpPost.abort();
        }
    }

}
