/*
 * Loads the user's profile and friends, groups and favorites lists, handing out cached copies
 * first and then refreshing them from the server with etag-conditioned requests. load and
 * loadProfile each run an async task. The task reads the on-disk cache through
 * getLineInfoFromCache, then calls requestProfile and requestFriends with the stored etags and the
 * saved access token. Successful responses are written back through putCache. The login info
 * preference and the shared JsonWithEtagCacher are the state every path shares, and clearCache
 * wipes both.
 */
package com.linecorp.selfiecon.line;

import android.app.Activity;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.linecorp.selfiecon.infra.net.EtagPreference;
import com.linecorp.selfiecon.infra.net.HandyJsonClientWithEtagImpl;
import com.linecorp.selfiecon.infra.net.JsonWithEtag;
import com.linecorp.selfiecon.infra.net.JsonWithEtagCacher;
import com.linecorp.selfiecon.line.model.LineFriendsContainerWithError;
import com.linecorp.selfiecon.line.model.LineInfo;
import com.linecorp.selfiecon.line.model.LineInfoWithEtag;
import com.linecorp.selfiecon.line.model.LineLoginInfo;
import com.linecorp.selfiecon.line.model.LineProfile;
import com.linecorp.selfiecon.line.model.LineProfileWithError;
import com.linecorp.selfiecon.line.model.LineProfileWithEtag;
import com.linecorp.selfiecon.line.model.LineUser;
import com.linecorp.selfiecon.line.model.LineUsers;
import com.linecorp.selfiecon.line.model.LineUsersWithEtag;
import com.linecorp.selfiecon.line.net.ErrorType;
import com.linecorp.selfiecon.utils.HandyProfiler;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncCommandEx;
import com.linecorp.selfiecon.utils.concurrent.HandyAsyncTaskEx;

import java.io.StringReader;
import java.lang.reflect.Type;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;

public class LineInfoLoaderWithCacher {

	private static final LogObject LOG = new LogObject("SelfieLine");

	/**
	 * Cache keys below are relative names under this directory; putCache adds a temporary suffix
	 * to them before committing to the plain key.
	 */
	private static final String CACHE_DIR = "/lineInfoJson";
	private static final String PROFILE_CACHE_URL = "profile";
	private static final String FRIENDS_CACHE_URL = "friends";
	private static final String GROUPS_CACHE_URL = "groups";
	private static final String FAVORITE_FRIENDS_CACHE_URL = "favoriteFriends";
	private static final String FAVORITE_GROUPS_CACHE_URL = "favoriteGroups";

	/**
	 * Times the cache read in getLineInfoFromCache.
	 */
	private HandyProfiler profiler = new HandyProfiler(LOG);

	private Activity owner;
	private LineLoginInfoPreference loginInfoPreference;
	private JsonWithEtagCacher cacher;
	private Gson gson;

	/**
	 * owner is used only to post the cached result to its UI thread in load.
	 */
	public LineInfoLoaderWithCacher(Activity owner, LineLoginInfoPreference loginInfoPreference) {
		gson = new Gson();

		this.owner = owner;
		this.loginInfoPreference = loginInfoPreference;

		cacher = new JsonWithEtagCacher(BeanContainerImpl.instance().getBean(EtagPreference.class));
		cacher.setTopCacheDir(CACHE_DIR);
	}

	/**
	 * Login info is cleared before the disk cache; the cache wipe runs as a separate task whose
	 * result is ignored.
	 */
	public void clearCache() {
		loginInfoPreference.clear();

		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

			@Override
			public boolean executeExceptionSafely() throws Exception {
				cacher.clear();
				return true;
			}
			@Override
			public void onResult(boolean result, Exception exception) {
			}
		});
		task.execute();
	}

	/**
	 * During one load, onLoadCompleted can arrive twice, first with fromCache true and then with
	 * false; onLoadFailed passes null for whichever part did not fail.
	 */
	public interface OnLoadCompletedListener {
		void onLoadCompleted(LineInfo lineInfo, boolean fromCache);
		void onLoadFailed(ErrorType profileErrorType, ErrorType friendsErrorType);
	}
	/**
	 * Each part starts from its cached value and is replaced only when the server answers without
	 * an error; a null response or an error response keeps the cached part.
	 */
	public void load(final OnLoadCompletedListener listener) {

		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			ErrorType profileErrorType = null;
			ErrorType friendsErrorType = null;
			// Filled in the task body and always handed to the listener in onResult, even when the
			// task returned false and it is still empty.
			LineInfo info = new LineInfo();
			@Override
			public boolean executeExceptionSafely() throws Exception {

				// The cached copy is reported before the login check, so the listener sees it even
				// when no login is stored; it is wrapped in a new LineInfo rather than passed as
				// is.
				final LineInfoWithEtag cachedLineInfo = getLineInfoFromCache();
				if (listener != null)
					owner.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onLoadCompleted(new LineInfo(cachedLineInfo), true);
						}
					});

				LineLoginInfo loginInfo = loginInfoPreference.getLineLoginInfo();

				if (loginInfo == null)
					return false;

				{
					// cachedLineInfo.profileEtag is an empty string when no profile was cached or
					// the cache read failed.
					LineProfileWithError profileWithError = requestProfile(cachedLineInfo.profileEtag, loginInfo.accessToken);
					info.setProfile(cachedLineInfo.getProfile());
					if (profileWithError != null) {
						if (profileWithError.error == null) {
							LineProfileWithEtag profileWithEtag = new LineProfileWithEtag(profileWithError);
							// Only the profile object is serialised, not the error and etag fields
							// of the response, and it is cached under the response's etag.
							putCache(PROFILE_CACHE_URL, gson.toJson(profileWithEtag.profile), profileWithEtag.etag);
							info.setProfile(profileWithEtag.profile);
						} else
							profileErrorType = ErrorType.getType(profileWithError.error);
					}
				}

				{
					LineFriendsContainerWithError friendsWithError = requestFriends(cachedLineInfo.friendsEtag, loginInfo.accessToken);
					info.setFriends(cachedLineInfo.getFriends());
					info.setGroups(cachedLineInfo.getGroups());
					info.setFavorites(cachedLineInfo.getFavorites());

					if (friendsWithError != null) {
						if (friendsWithError.error == null) {
							LineUsersWithEtag usersWithEtag = new LineUsersWithEtag(friendsWithError);

							// All four lists are stored under the single etag of the friends
							// response; only the friends entry's etag is read back in
							// getLineInfoFromCache for the next request.
							putCache(FRIENDS_CACHE_URL, gson.toJson(usersWithEtag.lineFriends), usersWithEtag.etag);
							putCache(GROUPS_CACHE_URL, gson.toJson(usersWithEtag.lineGroups), usersWithEtag.etag);
							putCache(FAVORITE_FRIENDS_CACHE_URL, gson.toJson(usersWithEtag.favoriteFriends), usersWithEtag.etag);
							putCache(FAVORITE_GROUPS_CACHE_URL, gson.toJson(usersWithEtag.favoriteGroups), usersWithEtag.etag);

							// minute holds the minutes in a day, so the interval is treated as
							// days: an interval of 3 gives 3 * 1440 = 4320 minutes.
							int minute = 24 * 60;
							int invitationMinute = usersWithEtag.invitationInterval * minute;
							SelfieServerApi.setInviteMsgAvailableMinute(invitationMinute);
							info.setFriends(usersWithEtag.lineFriends);
							info.setGroups(usersWithEtag.lineGroups);

							// Favorites are rebuilt as friends followed by groups; a missing list
							// adds nothing.
							LineUsers favorites = new LineUsers();
							if (usersWithEtag.favoriteFriends != null)
								favorites.items.addAll(usersWithEtag.favoriteFriends.items);
							if (usersWithEtag.favoriteGroups != null)
								favorites.items.addAll(usersWithEtag.favoriteGroups.items);

							info.setFavorites(favorites);
						} else
							friendsErrorType = ErrorType.getType(friendsWithError.error);
					}

				}
				return true;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
				if (listener != null) {
					// The final info is reported first, then any per-part errors; a false result,
					// meaning no login was found, adds UNKNOWN_ERROR for both parts.
					listener.onLoadCompleted(info, false);
					if (profileErrorType != null || friendsErrorType != null)
						listener.onLoadFailed(profileErrorType, friendsErrorType);
					if (result == false)
						listener.onLoadFailed(ErrorType.UNKNOWN_ERROR, ErrorType.UNKNOWN_ERROR);
				}
			}
		});
		task.execute();
	}

	public interface OnProfileLoadCompletedListener {
		void onLoadCompleted(LineProfile lineProfile);
		void onLoadFailed(ErrorType profileErrorType);
	}

	/**
	 * useSleep delays the start by 800 ms. Unlike load, the login check comes before the cache
	 * read, nothing is reported from cache on its own, and the listener gets exactly one callback.
	 */
	public void loadProfile(final OnProfileLoadCompletedListener listener, final boolean useSleep) {

		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			ErrorType profileErrorType = null;
			LineProfile profile = null;
			@Override
			public boolean executeExceptionSafely() throws Exception {

				if (useSleep)
					SystemClock.sleep(800);

				LineLoginInfo loginInfo = loginInfoPreference.getLineLoginInfo();

				if (loginInfo == null)
					return false;

				final LineInfoWithEtag cachedLineInfo = getLineInfoFromCache();
				{
					LineProfileWithError profileWithError = requestProfile(cachedLineInfo.profileEtag, loginInfo.accessToken);
					profile = cachedLineInfo.getProfile();
					if (profileWithError != null) {
						if (profileWithError.error == null) {
							LineProfileWithEtag profileWithEtag = new LineProfileWithEtag(profileWithError);
							putCache(PROFILE_CACHE_URL, gson.toJson(profileWithEtag.profile), profileWithEtag.etag);
							profile = profileWithEtag.profile;
						} else
							profileErrorType = ErrorType.getType(profileWithError.error);
					}
				}
				return true;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
				if (listener != null) {
					// Failures are checked first; onLoadCompleted can still receive a null profile
					// when nothing was cached and requestProfile returned null.
					if (result == false)
						listener.onLoadFailed(ErrorType.UNKNOWN_ERROR);
					else if (profileErrorType != null)
						listener.onLoadFailed(profileErrorType);
					else
						listener.onLoadCompleted(profile);
				}
			}
		});
		task.execute();
	}

	/**
	 * loginInfo carries the access token. Returns null when the client gives no JSON; otherwise
	 * the parsed response, with its etag field set from the response's etag and the reader
	 * released via cleanUp after parsing.
	 */
	private LineProfileWithError requestProfile(String etag, String loginInfo) {
		HandyJsonClientWithEtagImpl impl = new HandyJsonClientWithEtagImpl();
		String serverUrl = ServerUrlBuilder.getProfileServerUrl();
		JsonWithEtag json = impl.getJsonWithEtag(serverUrl, etag, loginInfo);
		if (json == null)
			return null;

		Type type = new TypeToken<LineProfileWithError>(){}.getType();
		LineProfileWithError profileWithError = gson.fromJson(json.reader, type);
		profileWithError.etag = json.etag;
		json.cleanUp();
		return profileWithError;
	}

	/**
	 * Same steps as requestProfile, against the friends URL and parsing into the friends
	 * container.
	 */
	private LineFriendsContainerWithError requestFriends(String etag, String loginInfo) {
		HandyJsonClientWithEtagImpl impl = new HandyJsonClientWithEtagImpl();
		String serverUrl = ServerUrlBuilder.getFriendsServerUrl();
		JsonWithEtag json = impl.getJsonWithEtag(serverUrl, etag, loginInfo);
		if (json == null)
		{
			return null;
		}
		Type type = new TypeToken<LineFriendsContainerWithError>() {}.getType();
		LineFriendsContainerWithError friendsWithError = gson.fromJson(json.reader, type);
		friendsWithError.etag = json.etag;
		json.cleanUp();
		return friendsWithError;
	}

	/**
	 * Absent entries leave their part null and their etag empty. Any exception while reading or
	 * parsing drops every part and returns an empty LineInfoWithEtag instead.
	 */
	private LineInfoWithEtag getLineInfoFromCache() {
		profiler.tick();

		LineProfile lineProfile = null;
		LineUsers lineFriends = null;
		LineUsers lineGroups = null;
		LineUsers favoriteFriends = null;
		LineUsers favoriteGroups = null;
		String profileEtag = "";
		String friendsEtag = "";

		try
		{
			// All five entries are fetched before any of them is parsed.
			JsonWithEtag profileJson = cacher.getCache(PROFILE_CACHE_URL);
			JsonWithEtag friendsJson = cacher.getCache(FRIENDS_CACHE_URL);
			JsonWithEtag groupsJson = cacher.getCache(GROUPS_CACHE_URL);
			JsonWithEtag favoriteFriendsJson = cacher.getCache(FAVORITE_FRIENDS_CACHE_URL);
			JsonWithEtag favoriteGroupsJson = cacher.getCache(FAVORITE_GROUPS_CACHE_URL);

			if (profileJson != null) {
				Type type = new TypeToken<LineProfile>() {}.getType();
				lineProfile = gson.fromJson(profileJson.reader, type);
				profileEtag = profileJson.etag;
				profileJson.cleanUp();
			}
			if (friendsJson != null) {
				Type type = new TypeToken<LineUsers>() {}.getType();
				lineFriends = gson.fromJson(friendsJson.reader, type);
				friendsEtag = friendsJson.etag;

				friendsJson.cleanUp();
			}
			if (groupsJson != null) {
				Type type = new TypeToken<LineUsers>() {}.getType();
				lineGroups = gson.fromJson(groupsJson.reader, type);
				groupsJson.cleanUp();
			}

			if (favoriteFriendsJson != null) {
				Type type = new TypeToken<LineUsers>() {}.getType();
				favoriteFriends = gson.fromJson(favoriteFriendsJson.reader, type);
				favoriteFriendsJson.cleanUp();
				// Each favorite's isGroup flag is set from the list it was stored in, false for
				// friends and true for groups.
				for(LineUser favoriteFriend : favoriteFriends.items)
					favoriteFriend.isGroup = false;
			}

			if (favoriteGroupsJson != null) {
				Type type = new TypeToken<LineUsers>() {}.getType();
				favoriteGroups = gson.fromJson(favoriteGroupsJson.reader, type);
				favoriteGroupsJson.cleanUp();
				for(LineUser favoriteGroup : favoriteGroups.items)
					favoriteGroup.isGroup = true;
			}

			profiler.tockWithDebug("cache generate time!!");
		} catch(Exception e) {
			LOG.warn(e);
			return new LineInfoWithEtag();
		}
		return new LineInfoWithEtag(lineProfile, profileEtag, lineFriends, friendsEtag, lineGroups, favoriteFriends, favoriteGroups);
	}

	// Writes under a temporary key first, then commits it to the real key.
	private void putCache(String serverUrl, final String json, final String etag) {
		String realUrl = serverUrl;
		// The random suffix gives each write its own temporary key, so two writes for the same
		// real key do not share one.
		serverUrl += "&tempKey=" + Math.random();

		JsonWithEtag jsonWithEtag = new JsonWithEtag();
		jsonWithEtag.etag = etag;
		jsonWithEtag.reader = new StringReader(json);
		cacher.putCache(serverUrl, jsonWithEtag);
		cacher.commitCache(serverUrl, realUrl, etag);
	}
}
