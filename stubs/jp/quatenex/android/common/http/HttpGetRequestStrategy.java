/*
 * Stand-in for the maker's common library's HTTP client (not served by any registry): builds a
 * plain GET. Subclasses add their headers to the request it returns.
 */
package jp.quatenex.android.common.http;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpGetRequestStrategy implements HttpRequestStrategy {

    @Override
    public HttpUriRequest getHttpUriRequest(String url) {
        return new HttpGet(url);
    }
}
