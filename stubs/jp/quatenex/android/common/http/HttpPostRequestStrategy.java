/*
 * Stand-in for the maker's common library's HTTP client (not served by any registry): builds a
 * POST whose body is the given parameters, form-encoded in UTF-8. Subclasses may replace the body
 * and add headers on the request it returns.
 */
package jp.quatenex.android.common.http;

import java.util.List;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpPostRequestStrategy implements HttpRequestStrategy {

    private List<NameValuePair> params;

    public void setParams(List<NameValuePair> params) {
        this.params = params;
    }

    /**
     * The request is an HttpPost; with no parameters set it has no body.
     */
    @Override
    public HttpUriRequest getHttpUriRequest(String url) {
        HttpPost post = new HttpPost(url);
        if (params != null) {
            post.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
        }
        return post;
    }
}
