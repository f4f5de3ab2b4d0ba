/*
 * Stand-in for the messenger SDK's API client interface (the SDK is bundled with the app and served
 * by no registry): each call runs in the background against the SDK's API host and completes the
 * returned future, telling the listener (which may be null).
 */
package jp.elvivan.android.sdk.api;

import java.util.Map;

import jp.elvivan.android.sdk.model.AccessToken;
import jp.elvivan.android.sdk.model.GroupMembers;
import jp.elvivan.android.sdk.model.Groups;
import jp.elvivan.android.sdk.model.Otp;
import jp.elvivan.android.sdk.model.PostEventResult;
import jp.elvivan.android.sdk.model.Profile;
import jp.elvivan.android.sdk.model.Users;

public interface ApiClient {

    ApiRequestFuture<Otp> getOtp(ApiRequestFutureListener<Otp> listener);

    ApiRequestFuture<AccessToken> getAccessToken(String requestToken, String otpStr, ApiRequestFutureListener<AccessToken> listener);

    ApiRequestFuture<String> logout(String target, ApiRequestFutureListener<String> listener);

    ApiRequestFuture<Profile> getMyProfile(ApiRequestFutureListener<Profile> listener);

    ApiRequestFuture<Users> getFriends(int start, int display, ApiRequestFutureListener<Users> listener);

    ApiRequestFuture<Users> getFavoriteFriends(int start, int display, ApiRequestFutureListener<Users> listener);

    ApiRequestFuture<Users> getFriends(String[] mids, ApiRequestFutureListener<Users> listener);

    ApiRequestFuture<Users> getSameChannelFriend(int start, int display, ApiRequestFutureListener<Users> listener);

    ApiRequestFuture<String> uploadProfileImage(String filePath, ApiRequestFutureListener<String> listener);

    ApiRequestFuture<PostEventResult> postEvent(String[] toMid, int toChannel, String eventType,
            Map<String, Object> content, Map<String, Object> push,
            ApiRequestFutureListener<PostEventResult> listener);

    ApiRequestFuture<Groups> getGroups(int start, int display, ApiRequestFutureListener<Groups> listener);

    ApiRequestFuture<GroupMembers> getGroupMembers(String groupMid, int start, int display,
            ApiRequestFutureListener<GroupMembers> listener);
}
