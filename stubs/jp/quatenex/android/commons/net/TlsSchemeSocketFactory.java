/*
 * Part of the stand-in for the maker's common library's HTTP client helpers (see
 * HttpClientHelper): opens https connections with the JVM's default TLS settings and trust store,
 * checking that the server's certificate names the host asked for.
 */
package jp.quatenex.android.commons.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
class TlsSchemeSocketFactory implements SchemeLayeredSocketFactory {

    private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    @Override
    public Socket createSocket(HttpParams params) throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
            HttpParams params) throws IOException {
        Socket sock = socket != null ? socket : createSocket(params);
        if (localAddress != null) {
            sock.bind(localAddress);
        }
        sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        try {
            sock.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
        } catch (SocketTimeoutException e) {
            throw new ConnectTimeoutException("Connect to " + remoteAddress + " timed out");
        }
        if (sock instanceof SSLSocket) {
            handshake((SSLSocket) sock);
            return sock;
        }
        return createLayeredSocket(sock, remoteAddress.getHostName(), remoteAddress.getPort(), params);
    }

    @Override
    public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
        SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, target, port, true);
        handshake(sslSocket);
        return sslSocket;
    }

    @Override
    public boolean isSecure(Socket sock) {
        return sock instanceof SSLSocket;
    }

    /**
     * The handshake fails unless the certificate is trusted and names the host.
     */
    private static void handshake(SSLSocket sslSocket) throws IOException {
        SSLParameters parameters = sslSocket.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(parameters);
        sslSocket.startHandshake();
    }
}
