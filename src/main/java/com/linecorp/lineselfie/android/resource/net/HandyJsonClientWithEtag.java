/*
 * Fetches or posts JSON with etag headers, returning the body with its etag.
 */
package com.linecorp.lineselfie.android.resource.net;

public interface HandyJsonClientWithEtag {
	public JsonWithEtag getJsonWithEtag(String url, String etag, String accessToken);
	public JsonWithEtag postJsonWithEtag(String url, String etag, String jsonStringForPostRequest);
}
