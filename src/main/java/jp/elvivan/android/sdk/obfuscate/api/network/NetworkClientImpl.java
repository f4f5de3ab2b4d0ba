/*
 * Sends each API request to the processor registered for its ApiType in a map filled once by the
 * constructor. After a processor runs, a true result starts an access-token refresh, and the
 * original request is retried once only if that refresh succeeds. Every outcome, including a
 * missing processor and any thrown error, is reported through the caller's future instead of being
 * thrown.
 */
package jp.elvivan.android.sdk.obfuscate.api.network;

import java.util.EnumMap;
import java.util.Map;

import jp.elvivan.android.sdk.api.ApiType;
import jp.elvivan.android.sdk.model.AccessToken;
import jp.elvivan.android.sdk.obfuscate.api.ApiNetworkClient;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequest;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequestFutureImpl;

public final class NetworkClientImpl implements ApiNetworkClient {

    /**
     * EnumMap keyed by ApiType; a type with no entry makes request fail with "Not implemented".
     */
    private final Map<ApiType, AbstractApiProcess<?>> apiProcessMap;

    public NetworkClientImpl() {
        apiProcessMap = new EnumMap<ApiType, AbstractApiProcess<?>>(ApiType.class);
        apiProcessMap.put(ApiType.GET_OTP, new ApiGetOtp());
        apiProcessMap.put(ApiType.GET_ACCESS_TOKEN, new ApiGetAccessToken());
        apiProcessMap.put(ApiType.LOGOUT, new ApiLogout());
        apiProcessMap.put(ApiType.REFRESH_ACCESS_TOKEN, ApiRefreshAccessToken.getInstance());
        apiProcessMap.put(ApiType.GET_MY_PROFILE, new ApiGetMyProfile());
        apiProcessMap.put(ApiType.POST_EVENT, new ApiPostEvent());

        apiProcessMap.put(ApiType.UPLOAD_PROFILE_IMAGE, new ApiUploadImage());

        // One instance serves four request types, so any state it keeps is shared between them.
        final ApiGetFriends getFriendProcess = new ApiGetFriends();
        apiProcessMap.put(ApiType.GET_FAVORITE_FRIENDS, getFriendProcess);
        apiProcessMap.put(ApiType.GET_FRIENDS, getFriendProcess);
        apiProcessMap.put(ApiType.GET_PROFILES, getFriendProcess);
        apiProcessMap.put(ApiType.GET_SAME_CHANNEL_FRIENDS, getFriendProcess);

        apiProcessMap.put(ApiType.GET_GROUPS, new ApiGetGroups());
        apiProcessMap.put(ApiType.GET_GROUP_MEMBERS, new ApiGetGroupMembers());
    }


    @Override
    public final <RO> void request(final ApiRequest request, final ApiRequestFutureImpl<RO> future) {
        try {
            final AbstractApiProcess<?> apiProcess = apiProcessMap.get(request.apiType);
            if (apiProcess != null) {
                // A true result means the processor asks for a token refresh and a retry.
                if (apiProcess.request(request, future)) {
                    // trying reflesh access token
                    final ApiRequestFutureImpl<AccessToken> refleshAccessTokenFuture =
                            new ApiRequestFutureImpl<AccessToken>();
                    // The refresh future's status is read as soon as this call returns, so the
                    // code relies on the refresh having finished by then.
                    ApiRefreshAccessToken.getInstance().request(new ApiRequest(
                            ApiType.REFRESH_ACCESS_TOKEN), refleshAccessTokenFuture);
                    // トークンを更新してリトライ
                    switch (refleshAccessTokenFuture.getStatus()) {
                    case SUCCESS:
                        // The retry's return value is ignored, so each call refreshes the token at
                        // most once.
                        apiProcess.request(request, future);
                        break;
                    case CANCELED:
                        future.onCancelled();
                        break;
                    default:
                        // Any status other than SUCCESS or CANCELED passes the refresh's cause to
                        // the caller's future.
                        future.onFailed(refleshAccessTokenFuture.getCause());
                        break;
                    }
                }
            } else {
                future.onFailed(new NullPointerException("Not implemented"));
            }
        } catch (final Throwable e) {
            // Also covers a null request, whose field access throws here.
            future.onFailed(e);
        }
    }
}
