/*
 * Stand-in for the maker's common library's HTTP client (not served by any registry): the way
 * HandyHttpClientImpl builds the request for a URL.
 */
package jp.quatenex.android.common.http;

import org.apache.http.client.methods.HttpUriRequest;

public interface HttpRequestStrategy {

    HttpUriRequest getHttpUriRequest(String url);
}
