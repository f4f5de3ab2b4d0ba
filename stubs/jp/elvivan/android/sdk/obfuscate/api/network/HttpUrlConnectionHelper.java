/*
 * Stand-in for the messenger SDK's HttpURLConnection helper (the SDK is bundled with the app and
 * served by no registry): opens the connection of an API call, reads an answer's JSON body (the
 * error body too, for an error status), and writes the headers out for the SDK's logs.
 */
package jp.elvivan.android.sdk.obfuscate.api.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpUrlConnectionHelper {

    private HttpUrlConnectionHelper() {}

    public static HttpURLConnection openConnection(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * Null when the answer has no body; a JSONException when the body is not a JSON object.
     */
    public static JSONObject getJsonData(HttpURLConnection conn) throws IOException, JSONException {
        InputStream in = conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST
                ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return null;
        }
        String body;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            int len;
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
            body = out.toString("UTF-8").trim();
        } finally {
            in.close();
        }
        if (body.length() == 0) {
            return null;
        }
        return new JSONObject(body);
    }

    /**
     * Readable only before the connection is made.
     */
    public static String getRequestHeaders(HttpURLConnection conn) {
        return toLines(conn.getRequestProperties());
    }

    public static String getResponseHeaders(HttpURLConnection conn) {
        return toLines(conn.getHeaderFields());
    }

    /**
     * One "name: value" line per header; the status line, which has no name, stands alone.
     */
    private static String toLines(Map<String, List<String>> headers) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            for (String value : header.getValue()) {
                if (header.getKey() != null) {
                    sb.append(header.getKey()).append(": ");
                }
                sb.append(value).append("\r\n");
            }
        }
        return sb.toString();
    }
}
