/*
 * Stand-in for the messenger SDK's friends and profiles call (the SDK is bundled with the app and
 * served by no registry; NetworkClientImpl runs it), on the SDK's API host.
 */
package jp.elvivan.android.sdk.obfuscate.api.network;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.elvivan.android.sdk.api.ApiType;
import jp.elvivan.android.sdk.exception.LineSdkApiError;
import jp.elvivan.android.sdk.exception.LineSdkApiException;
import jp.elvivan.android.sdk.model.Profile;
import jp.elvivan.android.sdk.model.Users;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequest;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequestFutureImpl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches one page of friends (all, favorites or those of the same channel), or the profiles of
 * the given mids.
 */
public final class ApiGetFriends extends AbstractApiProcess {

  protected ApiGetFriends() {
    super(true);
  }

  @Override
  protected final String getUrl(final ApiRequest request) {
    StringBuilder url = new StringBuilder();
    url.append(UrlBuilder.buildUri(request));
    if (request.apiType == ApiType.GET_PROFILES) {
      // mids=a,b,c
      url.append("?mids=");
      String[] mids = request.getMids();
      for (int i = 0; i < mids.length; i++) {
        if (i > 0) {
          url.append(",");
        }
        url.append(Uri.encode(mids[i]));
      }
    } else {
      url.append("?start=").append(request.getStart()).append("&display=").append(request.getDisplay());
    }
    return url.toString();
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

    int responseCode = conn.getResponseCode();
    if (responseCode != HttpURLConnection.HTTP_OK) {
      throw new LineSdkApiException(LineSdkApiError.SERVER_ERROR, responseCode,
                                    getServerError(conn));
    }

    JSONObject result = HttpUrlConnectionHelper.getJsonData(conn);

    int count = result.optInt("count");
    int display = result.optInt("display");
    int start = result.optInt("start");
    int total = result.optInt("total");

    List<Profile> users = new ArrayList<Profile>();

    JSONArray contacts = result.optJSONArray("contacts");
    if (contacts != null) {
      for (int cnt = 0; cnt < contacts.length(); cnt++) {
        JSONObject data = contacts.getJSONObject(cnt);
        users.add(new Profile(
            data.optString("mid"),
            data.optString("displayName"),
            data.optString("pictureUrl"),
            data.optString("statusMessage")));
      }
    }

    return new Users(count, start, display, total, users);
  }
}
