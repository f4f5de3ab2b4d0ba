/*
 * Fetches one page of the caller's groups. getUrl adds the paging values to the endpoint URI,
 * request sends a GET with no body, and parseResponse turns a 200 JSON reply into a Groups value.
 * That value holds the paging counters and one Group per entry in the groups array, and any other
 * status is raised as a server error.
 */
package jp.elvivan.android.sdk.obfuscate.api.network;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.elvivan.android.sdk.exception.LineSdkApiError;
import jp.elvivan.android.sdk.exception.LineSdkApiException;
import jp.elvivan.android.sdk.model.Group;
import jp.elvivan.android.sdk.model.Groups;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequest;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequestFutureImpl;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiGetGroups extends AbstractApiProcess {

  protected ApiGetGroups() {
    super(true);
  }

  @Override
  protected final String getUrl(final ApiRequest request) {
    StringBuilder url = new StringBuilder();
    url.append(UrlBuilder.buildUri(request));
    // With start 1 and display 20, the URL ends in ?start=1&display=20; both values are appended
    // as they are, with no encoding.
    url.append("?start=").append(request.getStart()).append("&display=").append(request.getDisplay());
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
      throw new LineSdkApiException(LineSdkApiError.SERVER_ERROR, conn.getResponseCode(),
                                    getServerError(conn));
    }

    JSONObject result = HttpUrlConnectionHelper.getJsonData(conn);

    // optInt yields 0 for a missing or non-numeric field, so a reply without counters still builds
    // a Groups object.
    int count = result.optInt("count");
    int display = result.optInt("display");
    int start = result.optInt("start");
    int total = result.optInt("total");

    List<Group> groupList = new ArrayList<Group>();

    JSONArray groupArray = result.optJSONArray("groups");
    // A missing or empty groups array leaves groupList empty rather than null.
    if(groupArray != null && groupArray.length() > 0) {
      int length = groupArray.length();
      for(int cnt = 0; cnt < length; cnt ++) {
        JSONObject data = groupArray.getJSONObject(cnt);
        String mid = data.optString("mid");
        String name = data.optString("name");
        String url = data.optString("pictureUrl");
        groupList.add(new Group(mid, name, url));
      }
    }

    // The constructor takes count, start, display, total, which is not the order the fields were
    // read in.
    return new Groups(count, start, display, total, groupList);
  }
}
