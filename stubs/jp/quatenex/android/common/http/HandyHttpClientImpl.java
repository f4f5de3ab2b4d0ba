/*
 * Stand-in for the maker's common library's HTTP client (not served by any registry), built on
 * Apache HttpClient 4.5 and HttpClientHelper's connection manager: sends the request its strategy
 * builds (a GET unless told otherwise) with the app's user agent, and hands back the response when
 * the server answers 200 OK.
 */
package jp.quatenex.android.common.http;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;

import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.exception.InvalidStatusCodeException;

import jp.quatenex.android.commons.net.HttpClientHelper;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class HandyHttpClientImpl {

    private static final int CONNECTION_TIMEOUT = 20 * 1000;
    private static final int SOCKET_TIMEOUT = 20 * 1000;

    /**
     * The User-Agent header of every request. init sets a default of "appId/versionName"; the app
     * may replace it afterwards.
     */
    public static String userAgent;

    private HttpRequestStrategy requestStrategy = new HttpGetRequestStrategy();
    private volatile DefaultHttpClient client;
    private volatile HttpUriRequest request;

    public static void init(Context context, String appId) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always there
        }
        userAgent = versionName == null ? appId : appId + "/" + versionName;
    }

    public void setHttpReqeustStategy(HttpRequestStrategy requestStrategy) {
        this.requestStrategy = requestStrategy;
    }

    /**
     * Sends the request for url and returns the response with its body still unread; close()
     * releases it. The client asks for a gzip body unless the request names its own
     * Accept-Encoding, and leaves the body as the server sent it. A status other than 200 throws
     * InvalidStatusCodeException, and a network failure (close() from another thread included)
     * throws InvalidResponseException.
     */
    public HttpResponse getHttpResponse(String url) {
        HttpUriRequest request = requestStrategy.getHttpUriRequest(url);
        if (!request.containsHeader("Accept-Encoding")) {
            request.addHeader("Accept-Encoding", "gzip");
        }
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        HttpProtocolParams.setUserAgent(params, userAgent);
        DefaultHttpClient client = new DefaultHttpClient(HttpClientHelper.newMultiClientConnectionManager(params), params);
        this.client = client;
        this.request = request;

        HttpResponse response;
        try {
            response = client.execute(request);
        } catch (IOException e) {
            close();
            throw new InvalidResponseException(e);
        }
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            EntityUtils.consumeQuietly(response.getEntity());
            close();
            throw new InvalidStatusCodeException("unexpected status from " + url, statusCode);
        }
        return response;
    }

    /**
     * Aborts the request in flight, if any, and closes the connection. The client can send
     * another request afterwards.
     */
    public void close() {
        HttpUriRequest request = this.request;
        if (request != null) {
            request.abort();
        }
        DefaultHttpClient client = this.client;
        if (client != null) {
            client.getConnectionManager().shutdown();
        }
    }
}
