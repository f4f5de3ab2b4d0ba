/*
 * Runs API calls on a thread pool and merges identical concurrent calls into one shared future.
 * Each public call builds an ApiRequest and passes it to request. request derives a key with
 * FutureKeyGenerator and, under the instance lock, either reuses the future stored in futureMap
 * under that key or creates, registers and schedules a new RequestTask. The task answers from the
 * optional ApiResponseCache when that cache holds a response, and otherwise hands the request and
 * future to the network client. When it finishes, the task removes its key from futureMap, so
 * later calls start fresh.
 */
package jp.elvivan.android.sdk.obfuscate.api;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import jp.elvivan.android.sdk.api.ApiClient;
import jp.elvivan.android.sdk.api.ApiRequestFuture;
import jp.elvivan.android.sdk.api.ApiRequestFutureListener;
import jp.elvivan.android.sdk.api.ApiType;
import jp.elvivan.android.sdk.model.AccessToken;
import jp.elvivan.android.sdk.model.GroupMembers;
import jp.elvivan.android.sdk.model.Groups;
import jp.elvivan.android.sdk.model.Otp;
import jp.elvivan.android.sdk.model.PostEventResult;
import jp.elvivan.android.sdk.model.Profile;
import jp.elvivan.android.sdk.model.Users;
import jp.elvivan.android.sdk.obfuscate.api.network.NetworkClientImpl;
import jp.elvivan.android.sdk.obfuscate.util.LineSdkLogger;

public class ApiClientImpl implements ApiClient {
    
    /**
     * Bounds used by getGroups to clamp paging arguments before they are set on the request.
     */
    private static final int GET_GROUPS_START_MIN = 1;
    private static final int GET_GROUPS_DISPLAY_MIN = 1;
    private static final int GET_GROUPS_DISPLAY_MAX = 500;
    
    /**
     * Bounds used by getGroupMembers to clamp its paging arguments.
     */
    private static final int GET_GROUP_MEMBERS_START_MIN = 1;
    private static final int GET_GROUP_MEMBERS_DISPLAY_MIN = 1;
    private static final int GET_GROUP_MEMBERS_DISPLAY_MAX = 500;
	
	/**
	 * Builds the futureMap key that decides which requests share a future.
	 */
	public static final class FutureKeyGenerator {
	    /**
	     * Shared counter that makes keys unique for request types that must never be merged.
	     */
	    private static final AtomicInteger uniqueKey = new AtomicInteger(0);

		public static final String generateKey(ApiRequest request) {
			if (request == null) return null;

			// Keys start with the enum ordinal. For example, two GET_FRIENDS calls with start 1
			// and display 20 both yield ordinal_1_20 and merge, while a call with display 30 gets
			// its own future.
			ApiType type = request.apiType;
			StringBuilder sb = new StringBuilder();
			sb.append(type.ordinal());
			switch (type) {
			// These types carry no parameter that varies between calls, so the ordinal alone
			// identifies them and concurrent calls always merge.
			case GET_OTP:
			case GET_ACCESS_TOKEN:
			case LOGOUT:
            case GET_MY_PROFILE:
            case REFRESH_ACCESS_TOKEN:
			    break;
			case UPLOAD_PROFILE_IMAGE:
			    sb.append("_").append(request.getFilePath());
			    break;
			case GET_FRIENDS:
            case GET_FAVORITE_FRIENDS:
            case GET_SAME_CHANNEL_FRIENDS:
            case GET_GROUPS:
			    sb.append("_").append(request.getStart()).append("_").append(request.getDisplay());
			    break;
            case GET_GROUP_MEMBERS:
			    // The group mid is not part of the key, so these requests are never merged.
			    sb.append("_").append(uniqueKey.getAndIncrement());
			    break;
			// Every type not listed, such as GET_PROFILES or POST_EVENT, gets a counter suffix and
			// so is never merged.
			default:
			    sb.append("_").append(uniqueKey.getAndIncrement());
			}
			return sb.toString();
		}
	}

	/**
	 * Runs one newly created request on a pool thread, then releases its futureMap key.
	 */
	private final class RequestTask<RO> implements Runnable {
		private final String futureKey;
		private final ApiRequest request;
		private final ApiRequestFutureImpl<RO> future;

		RequestTask(String futureKey, ApiRequest request, ApiRequestFutureImpl<RO> future) {
			this.futureKey = futureKey;
			this.request = request;
			this.future = future;
		}
		@Override
		public final void run() {
			try {
			    CachedApiResponse<RO> cachedResponse = null;
				try {
                    // The cache is consulted only when one is set and it accepts this request. A
                    // hit with a non-null response completes the future directly and skips the
                    // network.
                    ApiResponseCache _apiResponseCache = getResponseCache();
					if (_apiResponseCache != null) {
					    if (_apiResponseCache.isEnabledRequest(request)) {
		                    cachedResponse = _apiResponseCache.getCachedResponse(request);
		                } 
					} 
	                
					if (cachedResponse == null || cachedResponse.responseObject == null) {
						LineSdkLogger.d("LineSDK.api.cache", "not exists cached response. futureKey=", futureKey, ", request=", request);
					} else {
						LineSdkLogger.d("LineSDK.api.cache", "exists cached response. futureKey=", futureKey, ", request=", request);

						future.onSuccess(cachedResponse.responseObject);
						return;
					}
				} catch(Throwable tr) {
                    // Cache errors are only logged; control falls through to the network path
                    // instead of failing the future.
                    LineSdkLogger.d("LineSDK.api", tr, "failed getting cached response.");
				}

				try {
				    LineSdkLogger.d("LineSDK.api", "request to NetworkClient. request=", request);
					// Whether the future is completed before this call returns depends on the
					// network client.
					networkClient.request(request, future);
				} catch (Throwable tr) {
                    LineSdkLogger.d("LineSDK", tr, "failed executing request of NetworkClient.");
					// Exceptions are passed to the future as a failure, so waiting listeners still
					// get a result.
					future.onFailed(tr);
				}
			} finally {
				// Runs on every path, including the early return after a cache hit. This frees the
				// key, so a later identical call creates a new future rather than reusing this
				// finished one.
				removeFuture(futureKey);
			}
		}
	}

    /**
     * Listener attached to each new future whose request the response cache accepts.
     */
    private static final class ResponseCacheFutureListener<RO> implements ApiRequestFutureListener<RO> {
		private final ApiRequest request;
		private final ApiResponseCache apiResponseCache;

	    ResponseCacheFutureListener(ApiRequest request, ApiResponseCache apiResponseCache) {
			this.request = request;
			this.apiResponseCache = apiResponseCache;
        }
		@Override
		public final void requestComplete(ApiRequestFuture<RO> future) {
			// Returns without acting unless the future finished with SUCCESS and a non-null
			// response object.
			if (future.getStatus() != ApiRequestFuture.FutureStatus.SUCCESS) return;

			if (future.getResponseObject() == null) return;
		}
	}

    /**
     * Receives each request that the response cache does not answer.
     */
    final ApiNetworkClient networkClient = new NetworkClientImpl();
	/**
	 * Creates threads on demand, so concurrently scheduled tasks do not wait for each other.
	 */
	private final Executor executor = Executors.newCachedThreadPool();
	
	/**
	 * Maps a request key to the future of the request still in flight. It is read and changed only
	 * under the instance lock, in request and removeFuture.
	 */
	private final Map<String, ApiRequestFutureImpl<?>> futureMap = new HashMap<String, ApiRequestFutureImpl<?>>();
	/**
	 * Optional; while it is null, every request goes to the network client.
	 */
	private ApiResponseCache apiResponseCache = null;

	public ApiClientImpl() {
    }

	/* ************************************************************
	 * ApiClient
	 *************************************************************/
    @Override
	public final ApiRequestFuture<Otp> getOtp(ApiRequestFutureListener<Otp> listener) {
		ApiRequest request = new ApiRequest(ApiType.GET_OTP);
		return request(request, listener);
	}

    @Override
	public final ApiRequestFuture<AccessToken> getAccessToken(String requestToken, String otpStr, ApiRequestFutureListener<AccessToken> listener) {
		ApiRequest request = new ApiRequest(ApiType.GET_ACCESS_TOKEN);
		request.setRequestToken(requestToken);
		request.setOtp(otpStr);
		return request(request, listener);
	}

    public final ApiRequestFuture<AccessToken> refleshToken( ApiRequestFutureListener<AccessToken> listener) {
        ApiRequest request = new ApiRequest(ApiType.REFRESH_ACCESS_TOKEN);
        return request(request, listener);
    }
    
    @Override
	public final ApiRequestFuture<String> logout(String target, ApiRequestFutureListener<String> listener) {
		ApiRequest request = new ApiRequest(ApiType.LOGOUT);
		request.setLogoutTarget(target);
		return request(request, listener);
	}

    @Override
    public final ApiRequestFuture<Profile> getMyProfile(ApiRequestFutureListener<Profile> listener) {
        ApiRequest request = new ApiRequest(ApiType.GET_MY_PROFILE);
        return request(request, listener);
    }

    @Override
    public final ApiRequestFuture<Users> getFriends(int start, int display, ApiRequestFutureListener<Users> listener) {
        ApiRequest request = new ApiRequest(ApiType.GET_FRIENDS);
        request.setStart(start);
        request.setDisplay(display);
        return request(request, listener);
    }

    @Override
    public final ApiRequestFuture<Users> getFavoriteFriends(int start, int display, ApiRequestFutureListener<Users> listener) {
        ApiRequest request = new ApiRequest(ApiType.GET_FAVORITE_FRIENDS);
        request.setStart(start);
        request.setDisplay(display);
        return request(request, listener);
    }

    @Override
    public final ApiRequestFuture<Users> getFriends(String[] mids,
            ApiRequestFutureListener<Users> listener) {
        // GET_PROFILES falls to the default key case, so each call runs separately even when the
        // mids are the same.
        ApiRequest request = new ApiRequest(ApiType.GET_PROFILES);
        request.setMids(mids);
        return request(request, listener);
    }

    @Override
    public final ApiRequestFuture<Users> getSameChannelFriend(int start, int display, ApiRequestFutureListener<Users> listener) {
        ApiRequest request = new ApiRequest(ApiType.GET_SAME_CHANNEL_FRIENDS);
        request.setStart(start);
        request.setDisplay(display);
        return request(request, listener);
    }

	@Override
	public final ApiRequestFuture<String> uploadProfileImage(String filePath, ApiRequestFutureListener<String> listener) {
        ApiRequest request = new ApiRequest(ApiType.UPLOAD_PROFILE_IMAGE);
        request.setFilePath(filePath);
        return request(request, listener);
	}

	@Override
	public final ApiRequestFuture<PostEventResult> postEvent(String[] toMid, int toChannel, String eventType,
            Map<String, Object> content, Map<String, Object> push,
            ApiRequestFutureListener<PostEventResult> listener) {
        ApiRequest request = new ApiRequest(ApiType.POST_EVENT);
        request.setMids(toMid);
        request.setToChannel(toChannel);
        request.setPostEventType(eventType);
        request.setContent(content);
        request.setPush(push);
        return request(request, listener);
	}

    @Override
    public ApiRequestFuture<Groups> getGroups(int start, int display,
            ApiRequestFutureListener<Groups> listener) {
        ApiRequest request = new ApiRequest(ApiType.GET_GROUPS);
        
        // Out-of-range paging is clamped rather than rejected: start 0 becomes 1, display -5
        // becomes 1 and display 800 becomes 500.
        if (start <= 0) {
            start = GET_GROUPS_START_MIN;
        }
        request.setStart(start);
        
        if (display <= 0) {
            display = GET_GROUPS_DISPLAY_MIN;
        } else if (display > GET_GROUPS_DISPLAY_MAX) {
            display = GET_GROUPS_DISPLAY_MAX;
        }
        request.setDisplay(display);
        return request(request, listener);
    }
    
    @Override
    public ApiRequestFuture<GroupMembers> getGroupMembers(String groupMid,
            int start, int display, ApiRequestFutureListener<GroupMembers> listener) {
        ApiRequest request = new ApiRequest(ApiType.GET_GROUP_MEMBERS);
        request.setMid(groupMid);
        // Same clamping as getGroups, using the group-member bounds.
        if (start <= 0) {
            start = GET_GROUP_MEMBERS_START_MIN;
        }
        request.setStart(start);
        
        if (display <= 0) {
            display = GET_GROUP_MEMBERS_DISPLAY_MIN;
        } else if (display > GET_GROUP_MEMBERS_DISPLAY_MAX) {
            display = GET_GROUP_MEMBERS_DISPLAY_MAX;
        }
        request.setDisplay(display);
        return request(request, listener);
    }
    
    /**
     * Each task reads the cache again when it runs, so a change also reaches tasks that are
     * scheduled but not yet started.
     */
    public void setResponseCache(ApiResponseCache cache) {
    	synchronized (this) {
    		apiResponseCache = cache;
		}
    }

	public ApiResponseCache getResponseCache() {
		return apiResponseCache;
	}

	/* ************************************************************
	 * internal methods
	 *************************************************************/
	@SuppressWarnings("unchecked")
    public final <RO> ApiRequestFuture<RO> request(ApiRequest request, ApiRequestFutureListener<RO> listener) {
		// A null request is rejected; a null listener is allowed and is simply not registered.
		if (request == null) throw new IllegalArgumentException("request is null.");

		boolean isCreateNewFuture = false; 
		// The key is computed outside the lock. Types with a counter suffix get a fresh key here,
		// so they always create a new future.
		String futureKey = ApiClientImpl.FutureKeyGenerator.generateKey(request);
		ApiRequestFutureImpl<RO> future = null;
		synchronized (this) {
			try {
				// リクエストの重複排除処理
				future = (ApiRequestFutureImpl<RO>)futureMap.get(futureKey);
			} catch (Exception e) {
				LineSdkLogger.d("LineSDK.api", e, "failed getting future from executingRequest. futureKey=", futureKey);
			}

			if (future == null) {
				isCreateNewFuture = true;
				future = new ApiRequestFutureImpl<RO>();
				// The cache listener is added before the future is published in the map, so it is
				// registered ahead of any caller's listener.
				if (apiResponseCache != null && apiResponseCache.isEnabledRequest(request)) {
					future.addListener(new ResponseCacheFutureListener<RO>(request, apiResponseCache));
				}
				futureMap.put(futureKey, future);
				LineSdkLogger.d("LineSDK.api", "create new future. request=", request);
			} else {
				LineSdkLogger.d("LineSDK.api", "reuse future. request=", request, ", future=", future);
			}
		}

		// Scheduling happens after the lock is released. A caller that reused an existing future
		// schedules nothing and only adds its listener.
		if (isCreateNewFuture) {
		    // 初回起動の場合はリクエスト実行開始
			executor.execute(new RequestTask<RO>(futureKey, request, future));
		}
		// The listener is added after the task is scheduled, so the future may already be
		// complete. Whether a late listener is still notified depends on ApiRequestFutureImpl.
		if (listener != null) {
			future.addListener(listener);
		}
		return future;
	}

	/**
	 * Called by RequestTask when its work returns. It takes the same lock as request, so a lookup
	 * never runs during a removal.
	 */
	final void removeFuture(String key) {
		synchronized (this) {
			futureMap.remove(key);
		}
	}

}
