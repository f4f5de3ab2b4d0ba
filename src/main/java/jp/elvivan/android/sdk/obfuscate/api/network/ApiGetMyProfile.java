/*
 * Fetches the caller's own profile with a GET that has no body. A 200 JSON reply becomes a Profile
 * of mid, display name, picture URL and status message; any other status is raised as a server
 * error.
 */
package jp.elvivan.android.sdk.obfuscate.api.network;

import java.net.HttpURLConnection;

import jp.elvivan.android.sdk.exception.LineSdkApiError;
import jp.elvivan.android.sdk.exception.LineSdkApiException;
import jp.elvivan.android.sdk.model.Profile;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequest;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequestFutureImpl;

import org.json.JSONObject;

/**
 * 自分のプロフィール情報を取得する<br />
 */
public final class ApiGetMyProfile extends AbstractApiProcess {

  protected ApiGetMyProfile() {
    super(true);
  }

  @Override
  protected final void request(final HttpURLConnection conn, final ApiRequest request,
                               final ApiRequestFutureImpl future) throws Exception {

    conn.setRequestMethod("GET");
    conn.setDoOutput(false);
    connect(conn);
  }

  @Override
  protected final Object parseResponse(final HttpURLConnection conn) throws Exception {

    // The status is checked before the body is read, so JSON parsing only runs on a successful
    // reply.
    int responseCode = conn.getResponseCode();
    if (responseCode != HttpURLConnection.HTTP_OK) {
      throw new LineSdkApiException(LineSdkApiError.SERVER_ERROR, responseCode,
                                    getServerError(conn));
    }

    JSONObject result = HttpUrlConnectionHelper.getJsonData(conn);

    // optString returns an empty string for an absent key, so missing fields reach Profile as
    // empty strings, not null.
    String mid = result.optString("mid");
    String displayName = result.optString("displayName");
    String pictureUrl = result.optString("pictureUrl");
    String statusMessage= result.optString("statusMessage");

    return new Profile(mid, displayName, pictureUrl, statusMessage);
  }
}
