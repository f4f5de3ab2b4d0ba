/*
 * Fetches one page of group members with an authenticated GET. getUrl appends the paging query to
 * the base URL, request sends a bodiless GET, and parseResponse turns a 200 JSON body into
 * GroupMembers. Any other status becomes a SERVER_ERROR carrying the server's status details.
 */
package jp.elvivan.android.sdk.obfuscate.api.network;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.elvivan.android.sdk.exception.LineSdkApiError;
import jp.elvivan.android.sdk.exception.LineSdkApiException;
import jp.elvivan.android.sdk.model.GroupMember;
import jp.elvivan.android.sdk.model.GroupMembers;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequest;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequestFutureImpl;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiGetGroupMembers extends AbstractApiProcess<GroupMembers> {
    protected ApiGetGroupMembers() {
        // Requires an access token, so a missing cached token fails before any connection is
        // opened.
        super(true);
    }

    @Override
    protected final String getUrl(final ApiRequest request) {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.getUrl(request));
        // For example, start 1 and display 20 give base?start=1&display=20.
        sb.append("?start=").append(request.getStart()).append("&display=")
                .append(request.getDisplay());
        return sb.toString();
    }

    @Override
    protected final void request(final HttpURLConnection conn, final ApiRequest request,
            final ApiRequestFutureImpl<GroupMembers> future) throws Exception {
        conn.setRequestMethod("GET");
        conn.setDoOutput(false);
        super.connect(conn);
    }

    @Override
    protected final GroupMembers parseResponse(final HttpURLConnection conn) throws Exception {
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new LineSdkApiException(
                    LineSdkApiError.SERVER_ERROR,
                    conn.getResponseCode(), super.getServerError(conn));
        }

        final JSONObject jsObj = HttpUrlConnectionHelper.getJsonData(conn);

        // Each missing numeric field falls back to 0 through optInt.
        final int responseCount = jsObj.optInt("count");
        final int responseDisplay = jsObj.optInt("display");
        final int responseStart = jsObj.optInt("start");
        final int responseTotal = jsObj.optInt("total");
        final List<GroupMember> members = new ArrayList<GroupMember>();
        final JSONArray jsConatcs = jsObj.optJSONArray("contacts");
        // An absent or empty contacts array yields an empty member list, never null.
        if (jsConatcs != null && jsConatcs.length() > 0) {
            for (int i = 0, size = jsConatcs.length(); i < size; i++) {
                // A non-object entry throws JSONException, which the base class reports as
                // ILLEGAL_RESPONSE.
                final JSONObject member = jsConatcs.getJSONObject(i);
                final String mid = member.optString("mid");
                final String displayName = member.optString("displayName");
                final String pictureUrl = member.optString("pictureUrl");
                // The server's statusMessage field fills the member's stateMessage.
                final String stateMessage = member.optString("statusMessage");

                members.add(new GroupMember(mid, displayName, pictureUrl, stateMessage));
            }
        }

        return new GroupMembers(responseCount, responseStart, responseDisplay,
                responseTotal, members);
    }

}
