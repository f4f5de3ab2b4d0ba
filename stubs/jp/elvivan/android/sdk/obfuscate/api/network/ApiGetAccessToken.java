/*
 * Stand-in for the messenger SDK's access-token call (the SDK is bundled with the app and served by
 * no registry; NetworkClientImpl runs it): the login's last step, on the SDK's API host.
 */
package jp.elvivan.android.sdk.obfuscate.api.network;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import jp.elvivan.android.sdk.exception.LineSdkApiError;
import jp.elvivan.android.sdk.exception.LineSdkApiException;
import jp.elvivan.android.sdk.model.AccessToken;
import jp.elvivan.android.sdk.obfuscate.AccessTokenCache;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequest;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequestFutureImpl;

import org.json.JSONObject;

/**
 * Exchanges a login's request token and OTP for an access token, and caches the token it gets.
 */
public final class ApiGetAccessToken extends AbstractApiProcess {

  protected ApiGetAccessToken() {
    super(false);
  }

  @Override
  protected final void request(final HttpURLConnection conn, final ApiRequest request,
                               final ApiRequestFutureImpl future) throws Exception {
    byte[] query = (""
                    + "requestToken=" + URLEncoder.encode(request.getRequestToken(), "UTF-8")
                    + "&otp=" + URLEncoder.encode(request.getOtp(), "UTF-8")
    ).getBytes("UTF-8");

    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    conn.setRequestProperty("Content-Length", String.valueOf(query.length));
    connect(conn);

    OutputStream out = conn.getOutputStream();
    out.write(query);
    out.flush();
    out.close();
  }

  @Override
  protected final Object parseResponse(final HttpURLConnection conn) throws Exception {
    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new LineSdkApiException(LineSdkApiError.SERVER_ERROR, conn.getResponseCode(),
                                    getServerError(conn));
    }

    JSONObject result = HttpUrlConnectionHelper.getJsonData(conn);
    AccessToken accessToken = new AccessToken(
        result.optString("mid"),
        result.optString("accessToken"),
        result.optLong("expire"),
        result.optString("refreshToken")
    );

    if (accessToken.mid == null || accessToken.mid.length() == 0) {
      throw new LineSdkApiException(LineSdkApiError.ILLEGAL_RESPONSE, "mid is null");
    }
    if (accessToken.accessToken == null || accessToken.accessToken.length() == 0) {
      throw new LineSdkApiException(LineSdkApiError.ILLEGAL_RESPONSE, "accessToken is null");
    }

    // The later API calls read the token from the cache.
    AccessTokenCache.getInstance().saveAccessToken(accessToken);

    return accessToken;
  }
}
