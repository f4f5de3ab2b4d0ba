/*
 * Wraps the SDK's auth manager and API client for one Activity: login, logout, profile image
 * upload and a profile check that also validates the token, with cached info loading delegated to
 * LineInfoLoaderWithCacher. The stored LineLoginInfo in LineLoginInfoPreference is the login
 * state, and isLogin is true when one is stored. Results reach callers as an ApiResult through
 * LineSdkApiListener or as loader listener calls. Failed API calls go through checkExpired, which
 * logs out as a side effect when the token is judged expired.
 */
package com.linecorp.lineselfie.android.line;

import android.app.Activity;

import com.linecorp.lineselfie.android.R;
import com.linecorp.lineselfie.android.helper.CustomToastHelper;
import com.linecorp.lineselfie.android.helper.utils.NetworkUtils;
import com.linecorp.lineselfie.android.line.model.LineLoginInfo;
import com.linecorp.lineselfie.android.line.model.LineProfile;
import com.linecorp.lineselfie.android.line.net.ApiResult;
import com.linecorp.lineselfie.android.line.net.ErrorType;

import java.io.IOException;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.elvivan.android.sdk.api.ApiClient;
import jp.elvivan.android.sdk.api.ApiRequestFuture;
import jp.elvivan.android.sdk.api.ApiRequestFutureListener;
import jp.elvivan.android.sdk.exception.LineSdkApiException;
import jp.elvivan.android.sdk.login.LineAuthManager;
import jp.elvivan.android.sdk.login.LineLoginFuture;
import jp.elvivan.android.sdk.login.LineLoginFutureListener;
import jp.elvivan.android.sdk.model.Profile;
import jp.quatenex.android.commons.lang.LogObject;

public class LineSDKApi {

	public interface LineSdkApiListener {
		public void onCompleted(ApiResult result);
	}

	private static final LogObject LOG = new LogObject("SelfieLine");

	/**
	 * checkExpired looks for this text in an IOException's string form to treat the failure as an
	 * expired token.
	 */
	private static final String AUTH_ERROR = "Received authentication challenge is null";

	private Activity owner;
	private LineLoginInfoPreference preference;
	private LineInfoLoaderWithCacher lineInfoLoader;

	/**
	 * Set before the SDK login starts and cleared in loginComplete; a second call while it is set
	 * returns without calling its listener.
	 */
	private volatile boolean isLoginRunning = false;

	public LineSDKApi(Activity owner) {
		this.owner = owner;
		preference = new LineLoginInfoPreference(owner.getApplicationContext());
		lineInfoLoader = new LineInfoLoaderWithCacher(this.owner, preference);
	}

	public LineLoginInfo getLineLoginInfo() {
		return preference.getLineLoginInfo();
	}

	public boolean isLogin() {
		return getLineLoginInfo() != null;
	}

	public void login() {
		login(null);
	}

	public void login(final LineSdkApiListener listener) {

		if (isLoginRunning) {
			return;
		}

		// When offline, the listener gets NET_WORK_NOT_AVAILABLE at once and the running flag
		// stays false.
		if (!NetworkUtils.isNetworkConnected()) {
			if (listener != null) {
				listener.onCompleted(new ApiResult(false, ErrorType.NET_WORK_NOT_AVAILABLE));
			}
			return;
		}
		isLoginRunning = true;
		LineAuthManager authMgr = LineSdkContextManager.getSdkContext().getAuthManager();
		LineLoginFuture loginFuture = authMgr.login(owner);
		loginFuture.addFutureListener(new LineLoginFutureListener() {

			@Override
			public void loginComplete(LineLoginFuture future) {
				isLoginRunning = false;
				// Starts as a failed result; a progress value outside the three cases leaves it
				// unchanged, and it is still sent to the listener.
				final ApiResult apiResult = new ApiResult(false);
				switch (future.getProgress()) {
					case SUCCESS:
						// The old info is read before it is overwritten, so the toast shows only
						// when nothing was stored before this login.
						final LineLoginInfo oldInfo = preference.getLineLoginInfo();
						final LineLoginInfo info = new LineLoginInfo(future.getAccessToken().accessToken, future.getAccessToken().mid);
						preference.setLineLoginInfo(info);
						if (oldInfo == null) {
							CustomToastHelper.showCheckToast(R.string.alert_line_logedin);
						}
						apiResult.set(ApiResult.ResultType.SUCCEED, null);
						break;
					case FAILED:
						// Failure and cancellation clear the loader cache without writing new
						// login info.
						lineInfoLoader.clearCache();
						apiResult.set(ApiResult.ResultType.FAILED, ErrorType.UNKNOWN_ERROR);
						break;
					case CANCELED:
						lineInfoLoader.clearCache();
						apiResult.set(ApiResult.ResultType.CANCELLED, null);
						break;
					default:
						break;
				}

				if (listener != null) {
					listener.onCompleted(apiResult);
				}
			}
		});
	}

	public void logout() {
		LineAuthManager authMgr = LineSdkContextManager.getSdkContext().getAuthManager();
		authMgr.logout();
		lineInfoLoader.clearCache();
	}

	public void uploadProfileImage(String imgFilePath, final LineSdkApiListener listener) {
		ApiClient apiClient = LineSdkContextManager.getSdkContext().getApiClient();
		apiClient.uploadProfileImage(imgFilePath, new ApiRequestFutureListener<String>() {

			@Override
			public void requestComplete(ApiRequestFuture<String> future) {
				final ApiResult result = new ApiResult(false);
				// A PROCESSING status leaves the result at its failed default and still calls the
				// listener.
				switch (future.getStatus()) {
					case SUCCESS:
						result.set(ApiResult.ResultType.SUCCEED, null);
						break;
					case PROCESSING:
						break;
					default:
						boolean isExpired = checkExpired(future.getCause());
						result.set(ApiResult.ResultType.FAILED, isExpired ? ErrorType.ACCESS_TOEKN_EXPIRED : ErrorType.UNKNOWN_ERROR);
						break;
				}
				if (listener != null) {
					listener.onCompleted(result);
				}
			}
		});
	}

	/**
	 * Returns false for null; an IOException carrying AUTH_ERROR or a LineSdkApiException
	 * reporting an expired token both log out and return true.
	 */
	private boolean checkExpired(Throwable throwable) {
		boolean isExpired = false;
		if (throwable != null) {
			if (throwable instanceof IOException && throwable.toString() != null
					&& throwable.toString().contains(AUTH_ERROR)) {
				logout();
				isExpired = true;
			} else if (throwable instanceof LineSdkApiException) {
				LineSdkApiException apiException = (LineSdkApiException) throwable;
				if (apiException.isAccessTokenExpired()) {
					logout();
					isExpired = true;
				}
			}
		}
		return isExpired;
	}

	public void loadLineInfo(LineInfoLoaderWithCacher.OnLoadCompletedListener listener) {
		lineInfoLoader.load(listener);
	}

	public void loadProfile(LineInfoLoaderWithCacher.OnProfileLoadCompletedListener listener, boolean useSleep) {
		lineInfoLoader.loadProfile(listener, useSleep);
	}

	/**
	 * Checks the token by fetching the profile; on success it also calls login() with no listener,
	 * which starts an SDK login unless one is already running.
	 */
	public void loadProfileChekOnly(final LineInfoLoaderWithCacher.OnProfileLoadCompletedListener listener) {
		if (!NetworkUtils.isNetworkConnected()) {
			listener.onLoadFailed(ErrorType.NET_WORK_NOT_AVAILABLE);
			return;
		}
		ApiClient apiClient = LineSdkContextManager.getSdkContext().getApiClient();
		apiClient.getMyProfile(new ApiRequestFutureListener<Profile>() {
			@Override
			public void requestComplete(ApiRequestFuture<Profile> future) {
				switch (future.getStatus()) {
					case SUCCESS:
						login();
						if (listener != null) {
							listener.onLoadCompleted(new LineProfile(future.getResponseObject()));
						}
						break;
					case PROCESSING:
						break;
					default:
						Throwable throwable = future.getCause();
						boolean isExpired = checkExpired(throwable);
						LOG.debug("loadProfileChekOnly:isExpired = " + isExpired + ", throwable = " + throwable.toString());
						if (listener != null) {
							listener.onLoadFailed(isExpired ? ErrorType.ACCESS_TOEKN_EXPIRED : ErrorType.UNKNOWN_ERROR);
						}
						break;
				}
			}
		});
	}

}
