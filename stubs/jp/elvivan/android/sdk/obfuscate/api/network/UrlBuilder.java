/*
 * Stand-in for the messenger SDK's URL builder (the SDK is bundled with the app and served by no
 * registry): the URL of each kind of API call on the SDK's API host. The host is a name, not an
 * address; the stand-in API server answers under it (the JVM resolves it through its hosts file).
 */
package jp.elvivan.android.sdk.obfuscate.api.network;

import android.net.Uri;

import jp.elvivan.android.sdk.obfuscate.api.ApiRequest;

public final class UrlBuilder {

    public static final String API_SERVER = "http://sdk-api.example";

    private static final String API_VERSION = "/v1";

    private UrlBuilder() {}

    /**
     * The URL without a query; the calls that page or name accounts add their own.
     */
    public static String buildUri(ApiRequest request) {
        return API_SERVER + API_VERSION + getPath(request);
    }

    private static String getPath(ApiRequest request) {
        switch (request.apiType) {
        case GET_OTP:
            return "/oauth/otp";
        case GET_ACCESS_TOKEN:
            return "/oauth/accessToken";
        case REFRESH_ACCESS_TOKEN:
            return "/oauth/accessToken/refresh";
        case LOGOUT:
            return "/oauth/logout";
        case GET_MY_PROFILE:
            return "/profile";
        case UPLOAD_PROFILE_IMAGE:
            return "/profile/image";
        case GET_FRIENDS:
            return "/friends";
        case GET_FAVORITE_FRIENDS:
            return "/friends/favorite";
        case GET_SAME_CHANNEL_FRIENDS:
            return "/friends/channel";
        case GET_PROFILES:
            return "/profiles";
        case POST_EVENT:
            return "/events";
        case GET_GROUPS:
            return "/groups";
        case GET_GROUP_MEMBERS:
            return "/groups/" + Uri.encode(request.getMid()) + "/members";
        default:
            throw new IllegalArgumentException("no url for " + request.apiType);
        }
    }
}
