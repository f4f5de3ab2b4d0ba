/*
 * Stand-in for the maker's common image library's HTTP client (not served by any registry), built
 * on Apache HttpClient 4.5 and HttpClientHelper's connection manager: a client that sends the
 * given user agent with every request.
 */
package jp.quatenex.common.android.image;

import java.io.IOException;

import jp.quatenex.android.commons.net.HttpClientHelper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public class AndroidHttpClient {

    private static final int CONNECTION_TIMEOUT = 20 * 1000;
    private static final int SOCKET_TIMEOUT = 60 * 1000;

    private final DefaultHttpClient client;

    private AndroidHttpClient(DefaultHttpClient client) {
        this.client = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        HttpProtocolParams.setUserAgent(params, userAgent);
        return new AndroidHttpClient(new DefaultHttpClient(HttpClientHelper.newMultiClientConnectionManager(params), params));
    }

    /**
     * Returns the response whatever its status; its body stays open until read or released.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    /**
     * Closes every connection of this client. It sends nothing afterwards.
     */
    public void close() {
        client.getConnectionManager().shutdown();
    }
}
