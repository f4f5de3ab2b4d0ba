/*
 * Loads the LINE profile, friends and groups for the stored login, first from a JSON cache under
 * CACHE_DIR and then from the server with ETag-tagged requests, writing fresh responses back into
 * the cache. load and loadProfile run their work in a HandyAsyncTaskEx background command and
 * report through listeners in onResult, documented as the UI thread. load also posts the cached
 * result early through owner.runOnUiThread. The tasks share the login preference, the cacher and
 * one Gson instance, and clearCache wipes both the login info and the cache.
 */
package com.linecorp.lineselfie.android.line;

import android.app.Activity;
import android.os.SystemClock;

import com.google.gsonex.Gson;
import com.google.gsonex.reflect.TypeToken;
import com.linecorp.lineselfie.android.helper.HandyAsyncCommandEx;
import com.linecorp.lineselfie.android.helper.HandyAsyncTaskEx;
import com.linecorp.lineselfie.android.helper.HandyProfiler;
import com.linecorp.lineselfie.android.line.model.LineFriendsContainerWithError;
import com.linecorp.lineselfie.android.line.model.LineInfo;
import com.linecorp.lineselfie.android.line.model.LineInfoWithEtag;
import com.linecorp.lineselfie.android.line.model.LineLoginInfo;
import com.linecorp.lineselfie.android.line.model.LineProfile;
import com.linecorp.lineselfie.android.line.model.LineProfileWithError;
import com.linecorp.lineselfie.android.line.model.LineProfileWithEtag;
import com.linecorp.lineselfie.android.line.model.LineUsers;
import com.linecorp.lineselfie.android.line.model.LineUsersWithEtag;
import com.linecorp.lineselfie.android.line.net.ErrorType;
import com.linecorp.lineselfie.android.resource.net.EtagPreference;
import com.linecorp.lineselfie.android.resource.net.HandyJsonClientWithEtagImpl;
import com.linecorp.lineselfie.android.resource.net.JsonWithEtag;
import com.linecorp.lineselfie.android.resource.net.JsonWithEtagCacher;
import com.linecorp.lineselfie.android.resource.net.ServerUrlBuilder;

import java.io.StringReader;
import java.lang.reflect.Type;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;

public class LineInfoLoaderWithCacher {
    private static final LogObject LOG = new LogObject("SelfieLine");

    private static final String CACHE_DIR = "/lineInfoJson";
    /**
     * Fixed cache keys for the three JSON documents; friends and groups are both written from one
     * friends response with that response's ETag.
     */
    private static final String PROFILE_CACHE_URL = "profile";
    private static final String FRIENDS_CACHE_URL = "friends";
    private static final String GROUPS_CACHE_URL = "groups";

    /**
     * Used only to post the cached result of load onto the UI thread.
     */
    private Activity owner;
    private LineLoginInfoPreference preference;
    private JsonWithEtagCacher cacher;
    /**
     * Times the cache read in getLineInfoFromCache.
     */
    private HandyProfiler profiler = new HandyProfiler(LOG);
    private Gson gson = new Gson();

    /**
     * During one load, onLoadCompleted can fire twice: first with cached data (isCache true), then
     * with the merged server result (isCache false).
     */
    public interface OnLoadCompletedListener {
        /**
         * UI Thread에서 호출
         * @param info
         * @param isCache
         * false: Server
         * true: Cache
         */
        public void onLoadCompleted(LineInfo info, boolean isCache);

        /**
         * UI Thread에서 호출
         * @param profileError
         * @param friendsError
         */
        public void onLoadFailed(ErrorType profileError, ErrorType friendsError);
    }

    /**
     * loadProfile calls exactly one of these per call when a listener is given.
     */
    public interface OnProfileLoadCompletedListener {
        public void onLoadCompleted(LineProfile profileInfo);
        public void onLoadFailed(ErrorType profileError);
    }

    /**
     *
     * @param owner
     * @param preference
     */
    public LineInfoLoaderWithCacher(Activity owner, LineLoginInfoPreference preference) {
        this.owner = owner;
        this.preference = preference;
        // The cacher takes the EtagPreference bean from the container, and its top directory is
        // set here before any get or put.
        this.cacher = new JsonWithEtagCacher(BeanContainerImpl.instance().getBean(EtagPreference.class));
        cacher.setTopCacheDir(CACHE_DIR);
    }

    public void clearCache() {
        // Login info is blanked in memory at once, while the cache files are cleared later on a
        // background task whose result is ignored, so a load started right after may still read
        // old cached data.
        preference.clear();
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                cacher.clear();
                return true;
            }

            @Override
            public void onResult(boolean result, Exception error) {

            }
        });
        task.execute();
    }

    /**
     * 로그인 여부 확인, 캐시된 LineInfo를 반환, 서버에서 최신 LineInfo를 가져와 반환한다.
     *
     * @param listener
     */
    public void load(final OnLoadCompletedListener listener) {
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            // These fields are written by the background command and read afterwards in onResult.
            ErrorType profileErrorType;
            ErrorType friendsErrorType;
            LineInfo info = new LineInfo();

            @Override
            public boolean executeExceptionSafely() throws Exception {
                // The cache is read before the login check, so even a logged-out user receives
                // cached data. getLineInfoFromCache never returns null, but its profile, friends
                // and groups may be null with empty ETags.
                final LineInfoWithEtag cachedLineInfo = getLineInfoFromCache();
                // Background Thread에서 호출하고 있음. UI Thread에서 처리.
                if (listener != null) {
                    owner.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadCompleted(new LineInfo(cachedLineInfo), true);
                        }
                    });
                }
                LineLoginInfo loginInfo = preference.getLineLoginInfo();
                // Returning false makes onResult send an empty LineInfo and then UNKNOWN_ERROR for
                // both parts.
                if (loginInfo == null) {
                    // 로그인되어있지 않음.
                    return false;
                }
                // preference 데이터를 기반으로 로그인되어있음.

                LineProfileWithError profileWithError = requestProfile(cachedLineInfo.profileEtag, loginInfo.accessToken);
                // The cached profile is set first as the fallback, kept when requestProfile
                // returns null or an error.
                info.setProfile(cachedLineInfo.getProfile());
                // null means the client returned no JSON for this ETag; a non-null error field is
                // turned into an ErrorType and the cached profile stays.
                if (profileWithError != null) {
                    // Network 연결 여부를 상정
                    if (profileWithError.error == null) {
                        // 외부 서버 연결, 데이터 정상
                        LineProfileWithEtag profileWithEtag = new LineProfileWithEtag(profileWithError);
                        // The new profile and its ETag are stored so the next request sends that
                        // ETag.
                        putCache(PROFILE_CACHE_URL, gson.toJson(profileWithEtag.profile), profileWithEtag.etag);
                        info.setProfile(profileWithEtag.profile);
                    } else {
                        // ErrorType
                        profileErrorType = ErrorType.getType(profileWithError.error);
                    }
                }

                // Only the friends ETag is sent, since groups are cached with the friends ETag and
                // their own is never read back.
                LineFriendsContainerWithError friendsWithError = requestFriends(cachedLineInfo.friendsEtag, loginInfo.accessToken);
                info.setFriends(cachedLineInfo.getFriends());
                info.setGroups(cachedLineInfo.getGroups());
                if (friendsWithError != null) {
                    // Network 연결 여부를 상정
                    if (friendsWithError.error == null) {
                        // 외부 서버 연결, 데이터 정상
                        LineUsersWithEtag friendsWithEtag = new LineUsersWithEtag(friendsWithError);
                        putCache(FRIENDS_CACHE_URL, gson.toJson(friendsWithEtag.lineFriends), friendsWithEtag.etag);
                        // Groups share the friends ETag, so both entries are renewed together.
                        putCache(GROUPS_CACHE_URL, gson.toJson(friendsWithEtag.lineGroups), friendsWithEtag.etag);

                        // invitationInterval is multiplied by 24*60, i.e. read as days and turned
                        // into minutes: 3 becomes 3*24*60 = 4320.
                        int minInterval = friendsWithEtag.invitationInterval * 24 * 60;
                        SelfieServerApi.setInviteMsgAvailableMinute(minInterval);

                        info.setFriends(friendsWithEtag.lineFriends);
                        info.setGroups(friendsWithEtag.lineGroups);
                    } else {
                        // ErrorType
                        friendsErrorType = ErrorType.getType(friendsWithError.error);
                    }
                }
                // true even when either part failed; those failures travel through
                // profileErrorType and friendsErrorType instead.
                return true;
            }

            @Override
            public void onResult(boolean result, Exception error) {
                if (listener != null) {
                    // The server-stage result is always delivered first, even on failure, so the
                    // listener gets cached or empty data before any onLoadFailed.
                    listener.onLoadCompleted(info, false);
                    if (!result) {
                        listener.onLoadFailed(ErrorType.UNKNOWN_ERROR, ErrorType.UNKNOWN_ERROR);
                    } else if (profileErrorType != null || friendsErrorType != null) {
                        listener.onLoadFailed(profileErrorType, friendsErrorType);
                    }
                }
            }
        });
        task.execute();
    }

    /**
     * 프로파일 정보만 얻어오는 함수
     * 로그인되어있다면 캐시에 있는 데이터를 가져와서, 서버에서 얻어온 최신 프로파일 정보를 반환
     *
     * @param listener
     * @param useSleep
     * 약간의 지연을 주어 애니메이션 효과를 기다린다.
     */
    public void loadProfile(final OnProfileLoadCompletedListener listener, final boolean useSleep) {
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            ErrorType profileErrorType;
            LineProfile profile = null;
            @Override
            public boolean executeExceptionSafely() throws Exception {
                if (useSleep) {
                    // The 800 ms pause runs on the background thread, so the UI is not blocked.
                    SystemClock.sleep(800);
                }
                // Unlike load, the login check comes before any cache read, so a logged-out user
                // gets no cached profile.
                LineLoginInfo loginInfo = preference.getLineLoginInfo();
                if (loginInfo == null) {
                    // 로그인되어있지 않음.
                    return false;
                }
                // preference 데이터를 기반으로 로그인되어있음.

                final LineInfoWithEtag cachedLineInfo = getLineInfoFromCache();
                LineProfileWithError profileWithError = requestProfile(cachedLineInfo.profileEtag, loginInfo.accessToken);
                // Cached fallback, which stays null if nothing was cached and the server gives
                // nothing new.
                profile = cachedLineInfo.getProfile();
                if (profileWithError != null) {
                    // Network 연결 여부를 상정
                    if (profileWithError.error == null) {
                        // 외부 서버 연결, 데이터 정상
                        LineProfileWithEtag profileWithEtag = new LineProfileWithEtag(profileWithError);
                        putCache(PROFILE_CACHE_URL, gson.toJson(profileWithEtag.profile), profileWithEtag.etag);
                        profile = profileWithEtag.profile;
                    } else {
                        // ErrorType
                        profileErrorType = ErrorType.getType(profileWithError.error);
                    }
                }
                return true;
            }

            @Override
            public void onResult(boolean result, Exception error) {
                if (listener != null) {
                    // Unlike load, an error suppresses the profile entirely even when a cached one
                    // exists.
                    if (!result) {
                        listener.onLoadFailed(ErrorType.UNKNOWN_ERROR);
                    } else if (profileErrorType != null) {
                        listener.onLoadFailed(profileErrorType);
                    } else {
                        listener.onLoadCompleted(profile);
                    }
                }
            }
        });
        task.execute();
    }

    /**
     * A new JSON client is built per request. A null client result gives null here; otherwise the
     * body is parsed into LineProfileWithError and tagged with the response ETag.
     */
    private LineProfileWithError requestProfile(String etag, String accessToken) {
        HandyJsonClientWithEtagImpl handyJsonClientWithEtag = new HandyJsonClientWithEtagImpl();
        String serverUrl = ServerUrlBuilder.getProfileServerUrl();
        JsonWithEtag jsonWithEtag = handyJsonClientWithEtag.getJsonWithEtag(serverUrl, etag, accessToken);
        if (jsonWithEtag == null) {
            return null;
        }
        Type profileType = new TypeToken<LineProfileWithError>() {}.getType();
        LineProfileWithError profileWithError = gson.fromJson(jsonWithEtag.reader, profileType);
        profileWithError.etag = jsonWithEtag.etag;
        // The reader is released only after Gson has consumed it, so parsing must stay before
        // cleanUp.
        jsonWithEtag.cleanUp();
        return profileWithError;
    }

    /**
     * Same flow as requestProfile, for the friends URL, parsed into LineFriendsContainerWithError.
     */
    private LineFriendsContainerWithError requestFriends(String etag, String accessToken) {
        HandyJsonClientWithEtagImpl handyJsonClientWithEtag = new HandyJsonClientWithEtagImpl();
        String serverUrl = ServerUrlBuilder.getFriendsServerUrl();
        JsonWithEtag jsonWithEtag = handyJsonClientWithEtag.getJsonWithEtag(serverUrl, etag, accessToken);
        if (jsonWithEtag == null) {
            return null;
        }
        Type friendsType = new TypeToken<LineFriendsContainerWithError>() {}.getType();
        LineFriendsContainerWithError friendsContainerWithError = gson.fromJson(jsonWithEtag.reader, friendsType);
        friendsContainerWithError.etag = jsonWithEtag.etag;
        jsonWithEtag.cleanUp();
        return friendsContainerWithError;
    }

    /**
     * Builds a LineInfoWithEtag from the three cache entries. A missing entry leaves its part null
     * and its ETag as an empty string, which is then sent as-is on the next request.
     */
    private LineInfoWithEtag getLineInfoFromCache() {
        profiler.tick();
        JsonWithEtag profileJson = cacher.getCache(PROFILE_CACHE_URL);
        JsonWithEtag friendsJson = cacher.getCache(FRIENDS_CACHE_URL);
        JsonWithEtag groupsJson = cacher.getCache(GROUPS_CACHE_URL);

        LineProfile profile = null;
        String profileEtag = "";
        if (profileJson != null) {
            Type profileType = new TypeToken<LineProfile>() {}.getType();
            profile = gson.fromJson(profileJson.reader, profileType);
            profileEtag = profileJson.etag;
            // Each entry is released right after parsing.
            profileJson.cleanUp();
        }
        LineUsers friends = null;
        String friendsEtag = "";
        if (friendsJson != null) {
            Type friendsType = new TypeToken<LineUsers>() {}.getType();
            friends = gson.fromJson(friendsJson.reader, friendsType);
            friendsEtag = friendsJson.etag;
            friendsJson.cleanUp();
        }
        LineUsers groups = null;
        // The groups ETag is never read; see how load sends only the friends ETag.
        if (groupsJson != null) {
            Type groupsType = new TypeToken<LineUsers>() {}.getType();
            groups = gson.fromJson(groupsJson.reader, groupsType);
            groupsJson.cleanUp();
        }
        profiler.tockWithDebug("cache generate time!!");
        LineInfoWithEtag lineInfoWithEtag = new LineInfoWithEtag(profile, profileEtag, friends, friendsEtag, groups);
        return lineInfoWithEtag;
    }

    /**
     * The JSON is first put under a key made unique by a random suffix, e.g.
     * "friends&tempKey=0.42". commitCache is then given that temporary key, the real key and the
     * ETag.
     */
    private void putCache(String url, String jsonStr, String etag) {
        String tempUrl = url + "&tempKey=" + Math.random();
        JsonWithEtag jsonWithEtag = new JsonWithEtag();
        jsonWithEtag.etag = etag;
        jsonWithEtag.reader = new StringReader(jsonStr);
        cacher.putCache(tempUrl, jsonWithEtag);
        cacher.commitCache(tempUrl, url, etag);
    }
}
