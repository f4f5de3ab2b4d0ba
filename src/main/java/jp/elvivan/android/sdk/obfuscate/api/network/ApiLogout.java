/*
 * Revokes a token with a DELETE request that has no body. The token sent is taken from the
 * request's logout target rather than the usual source. A failed logout is logged and yields null
 * instead of an exception.
 */
package jp.elvivan.android.sdk.obfuscate.api.network;

import java.net.HttpURLConnection;

import jp.elvivan.android.sdk.exception.LineSdkApiException;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequest;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequestFutureImpl;
import jp.elvivan.android.sdk.obfuscate.util.LineSdkLogger;

import org.json.JSONObject;

public final class ApiLogout extends AbstractApiProcess {

  protected ApiLogout() {
    super(true);
  }

  @Override
  protected final String getAccessToken(final ApiRequest request) throws LineSdkApiException {
    // Whatever token the request names as its logout target is the one the DELETE carries.
    String accessToken = request.getLogoutTarget();
    return accessToken;
  }

  @Override
  protected final void request(final HttpURLConnection conn, final ApiRequest request,
                               final ApiRequestFutureImpl future) throws Exception {

    conn.setRequestMethod("DELETE");
    conn.setDoOutput(false);
    connect(conn);
  }

  @Override
  protected final Object parseResponse(final HttpURLConnection connection) throws Exception {
    return parseLogoutResponse(connection);
  }

  /**
   * Returns the reply's result string on a 200 with readable JSON. On any other status, or when
   * parsing throws, it logs a warning and returns null without throwing.
   */
  private static String parseLogoutResponse(final HttpURLConnection conn) throws Exception {
    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
      try {
        JSONObject json = HttpUrlConnectionHelper.getJsonData(conn);
        return json.optString("result");
      } catch (Throwable th) {
        LineSdkLogger.w("LineSDK.api", th, "failed logout.");
      }
    }
    LineSdkLogger.w("LineSDK.api", "failed logout.");
    return null;
  }
}
