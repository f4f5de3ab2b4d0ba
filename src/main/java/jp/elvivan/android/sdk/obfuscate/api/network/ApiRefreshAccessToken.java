/*
 * Exchanges the cached refresh token for a new access token. It POSTs refreshToken=<token> as a
 * form body, checks that the 200 reply carries a non-empty mid and access token, and writes the
 * new token back to AccessTokenCache before returning it. A single shared instance is handed out
 * by getInstance, and the constructor is private.
 */
package jp.elvivan.android.sdk.obfuscate.api.network;

import java.io.OutputStream;
import java.net.HttpURLConnection;

import jp.elvivan.android.sdk.exception.LineSdkApiError;
import jp.elvivan.android.sdk.exception.LineSdkApiException;
import jp.elvivan.android.sdk.model.AccessToken;
import jp.elvivan.android.sdk.obfuscate.AccessTokenCache;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequest;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequestFutureImpl;

import org.json.JSONObject;

/**
 * アクセストークンのリフレッシュ処理
 */
public class ApiRefreshAccessToken extends AbstractApiProcess {

  private ApiRefreshAccessToken() {
    super(true);
  }

  /**
   * Created lazily on the first getInstance call; the second null check inside the class lock
   * stops two threads racing past the first check from each building an instance.
   */
  private static ApiRefreshAccessToken myInstance = null;
  public static final ApiRefreshAccessToken getInstance() {
    if (myInstance == null) {
      synchronized (ApiRefreshAccessToken.class) {
        if (myInstance == null) {
          myInstance = new ApiRefreshAccessToken();
        }
      }
    }
    return myInstance;
  }

  @Override
  protected final void request(final HttpURLConnection conn, final ApiRequest request,
                               final ApiRequestFutureImpl future) throws Exception {
    byte[] query;
    // A cached access token must already exist, since its refreshToken is read directly to form
    // the request body.
    AccessToken accessToken = AccessTokenCache.getInstance().getCachedAccessToken();
    query = ("refreshToken=" + accessToken.refreshToken).getBytes("UTF-8");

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
    // optLong gives 0 for a missing expire, and optString gives empty strings, which is why the
    // checks below test length as well as null.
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

    // The cache is updated only after both checks pass, so a reply without a mid or token leaves
    // the stored token unchanged.
    AccessTokenCache.getInstance().saveAccessToken(accessToken);

    return accessToken;
  }
}
