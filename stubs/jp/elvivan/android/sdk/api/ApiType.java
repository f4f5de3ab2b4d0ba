/*
 * Stand-in for the messenger SDK's kinds of API call (the SDK is bundled with the app and served by
 * no registry). UrlBuilder gives each its path on the SDK's API host.
 */
package jp.elvivan.android.sdk.api;

public enum ApiType {
    GET_OTP,
    GET_ACCESS_TOKEN,
    REFRESH_ACCESS_TOKEN,
    LOGOUT,
    GET_MY_PROFILE,
    GET_FRIENDS,
    GET_FAVORITE_FRIENDS,
    GET_PROFILES,
    GET_SAME_CHANNEL_FRIENDS,
    UPLOAD_PROFILE_IMAGE,
    POST_EVENT,
    GET_GROUPS,
    GET_GROUP_MEMBERS
}
