/*
 * Stand-in for the maker's common library's HTTP client helpers (not served by any registry),
 * built on Apache HttpClient 4.5's connection manager. Plain http goes through HttpClient's own
 * socket factory and https through the JVM's default TLS (TlsSchemeSocketFactory beside this
 * file), because the copies of HttpClient's older SSL classes bundled with the Android runtime
 * don't fit HttpClient 4.5.
 */
package jp.quatenex.android.commons.net;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
public class HttpClientHelper {

    /**
     * A connection manager that several threads can share, for http on port 80 and https on port
     * 443 unless the URL names another port. Shutting it down closes every connection it handed
     * out, which makes a request in flight fail.
     */
    public static ClientConnectionManager newMultiClientConnectionManager(HttpParams params) {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", 443, new TlsSchemeSocketFactory()));
        return new ThreadSafeClientConnManager(params, registry);
    }
}
