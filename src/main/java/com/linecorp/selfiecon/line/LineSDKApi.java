/*
 * Wraps the SDK's auth manager and API client for login, logout, profile upload and token checks,
 * keeping the login result in LineLoginInfoPreference. login() starts the SDK flow from the owner
 * Activity. In its callback it stores the new access token and mid, clears stored OBS ids and
 * reports an ApiResult. Failed API calls pass through checkExpired, which logs out when the token
 * is recognised as expired. checkAccessToken re-runs login() after a successful profile fetch, and
 * info loading is delegated to LineInfoLoaderWithCacher sharing the same preference.
 */
package com.linecorp.selfiecon.line;

import android.app.Activity;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.line.LineInfoLoaderWithCacher.OnLoadCompletedListener;
import com.linecorp.selfiecon.line.LineInfoLoaderWithCacher.OnProfileLoadCompletedListener;
import com.linecorp.selfiecon.line.model.LineLoginInfo;
import com.linecorp.selfiecon.line.model.LineProfile;
import com.linecorp.selfiecon.line.net.ApiResult;
import com.linecorp.selfiecon.line.net.ApiResult.ResultType;
import com.linecorp.selfiecon.line.net.ErrorType;
import com.linecorp.selfiecon.storage.db.common.DBContainer;
import com.linecorp.selfiecon.utils.CustomSnackBarHelper;
import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;
import com.linecorp.selfiecon.utils.device.NetworkUtils;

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
    /**
     * Matched as a substring of an IOException's toString() in checkExpired to treat that failure
     * as an expired token.
     */
    private static final String AUTH_ERROR = "Received authentication challenge is null";

    private static final LogObject LOG = new LogObject("SelfieLine");

    /**
     * Set before starting a login and cleared in loginComplete; login() calls in between return
     * without any callback.
     */
    private volatile boolean isLoginRunning = false;

    private Activity owner;

    private LineLoginInfoPreference preference;

    private LineInfoLoaderWithCacher lineInfoLoader;

    public interface LineSdkApiListener {
        void onCompleted(ApiResult result);
    }

    public LineSDKApi(Activity activity) {
        this.owner = activity;
        preference = new LineLoginInfoPreference(activity.getApplicationContext());
        lineInfoLoader = new LineInfoLoaderWithCacher(owner, preference);
    }

    public LineLoginInfo getLineLoginInfo() {
        return preference.getLineLoginInfo();
    }

    /**
     * Only checks that the preference holds a LineLoginInfo, not that its token is still valid.
     */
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

        // With a null listener this network check is skipped and the login attempt goes ahead.
        if (NetworkUtils.isNetworkConnected() == false && listener != null) {
            listener.onCompleted(new ApiResult(false, ErrorType.NET_WORK_NOT_AVAILABLE));
            return;
        }

        isLoginRunning = true;
        final LineAuthManager authMgr = LineSdkContextManager.getSdkContext().getAuthManager();
        LineLoginFuture loginFuture = authMgr.login(owner);

        loginFuture.addFutureListener(new LineLoginFutureListener() {
            @Override
            public void loginComplete(final LineLoginFuture future) {

                isLoginRunning = false;

                final ApiResult apiResult = new ApiResult(false);

                // The result starts as ApiResult(false); progress values other than the three
                // handled pass it to the listener unchanged.
                switch (future.getProgress()) {
                case SUCCESS:
                    LineLoginInfo oldInfo = preference.getLineLoginInfo();
                    LineLoginInfo info =
                            new LineLoginInfo(future.getAccessToken().accessToken, future.getAccessToken().mid);
                    preference.setLineLoginInfo(info);
                    // The snackbar appears only when no login info was stored before, not when an
                    // existing login is refreshed.
                    if (oldInfo == null) {
                        CustomSnackBarHelper.show(owner, R.string.alert_line_logedin);
                    }
                    // Deletion runs in the background, so the listener may hear of success before
                    // the OBS ids are gone.
                    clearAllObsIdAsync();
                    apiResult.set(ResultType.SUCCEED, null);
                    break;

                case FAILED:
                    lineInfoLoader.clearCache();
                    apiResult.set(ResultType.FAILED, ErrorType.UNKNOWN_ERROR);
                    break;

                case CANCELED:
                    lineInfoLoader.clearCache();
                    apiResult.set(ResultType.CANCELLED, null);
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

    /**
     * Opens its own DBContainer on a HandyExecutor thread, deletes every stored OBS id through the
     * sticker DAO, then closes it.
     */
    public void clearAllObsIdAsync() {
        HandyExecutor.execute(new Runnable() {

            @Override
            public void run() {
                DBContainer dbContainer = new DBContainer();
                dbContainer.hyStickerDao.deleteAllObsId();
                dbContainer.close();
            }
        });
    }

    /**
     * Clears the SDK session and the loader cache; this method does not touch the stored
     * LineLoginInfo itself.
     */
    public void logout() {
        LineAuthManager authMgr = LineSdkContextManager.getSdkContext().getAuthManager();
        authMgr.logout();
        lineInfoLoader.clearCache();
    }

    public void uploadProfileImage(final String imgFilePath, final LineSdkApiListener listener) {
        final ApiClient apiClient = LineSdkContextManager.getSdkContext().getApiClient();
        apiClient.uploadProfileImage(imgFilePath, new ApiRequestFutureListener<String>() {
            @Override
            public void requestComplete(final ApiRequestFuture<String> future) {
                final ApiResult result = new ApiResult(false);
                // PROCESSING still notifies the listener with the untouched result. Other
                // non-success statuses are reported as ACCESS_TOEKN_EXPIRED when checkExpired
                // recognises the cause, else as UNKNOWN_ERROR.
                switch (future.getStatus()) {
                case SUCCESS:
                    result.set(ResultType.SUCCEED, null);
                    break;
                case PROCESSING:
                    break;
                default:
                    final boolean isExpired = checkExpired(future.getCause());
                    result.set(ResultType.FAILED, isExpired ? ErrorType.ACCESS_TOEKN_EXPIRED
                            : ErrorType.UNKNOWN_ERROR);
                    break;
                }

                if (listener != null) {
                    listener.onCompleted(result);
                }
            }
        });
    }

    /**
     * Recognises two expiry signals: an IOException whose text contains AUTH_ERROR, or a
     * LineSdkApiException reporting isAccessTokenExpired. Either one calls logout() before
     * returning true; a null or other cause returns false.
     */
    private boolean checkExpired(Throwable cause) {
        boolean isExpired = false;
        if (cause != null) {
            if (cause instanceof IOException && cause.toString() != null && cause.toString().contains(AUTH_ERROR)) {
                isExpired = true;
                logout();
            } else if (cause instanceof LineSdkApiException) {
                LineSdkApiException exception = (LineSdkApiException) cause;
                if (exception.isAccessTokenExpired()) {
                    isExpired = true;
                    logout();
                }
            }
        }
        return isExpired;
    }

    public void loadLineInfo(OnLoadCompletedListener listener) {
        lineInfoLoader.load(listener);
    }

    public void loadProfile(OnProfileLoadCompletedListener listener, boolean useSleep) {
        lineInfoLoader.loadProfile(listener, useSleep);
    }

    /**
     * Validates the stored token by fetching the user's profile through the SDK API client.
     */
    public void checkAccessToken(final OnProfileLoadCompletedListener listener) {
        if (!NetworkUtils.isNetworkConnected()) {
            listener.onLoadFailed(ErrorType.NET_WORK_NOT_AVAILABLE);
            return;
        }

        final ApiClient apiClient = LineSdkContextManager.getSdkContext().getApiClient();
        apiClient.getMyProfile(new ApiRequestFutureListener<Profile>() {

            @Override
            public void requestComplete(ApiRequestFuture<Profile> future) {
                switch (future.getStatus()) {
                case SUCCESS:
                    // login() is called without a listener to refresh the stored token and mid,
                    // then the fetched profile goes to the listener; PROCESSING produces no
                    // callback.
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
                    LOG.debug("checkAccessToken:isExpired = " + isExpired + ", throwable = " + throwable);
                    if (listener != null) {
                        listener.onLoadFailed(isExpired ? ErrorType.ACCESS_TOEKN_EXPIRED : ErrorType.UNKNOWN_ERROR);
                    }
                    break;
                }
            }
        });
    }

}
