/*
 * Stand-in for the messenger SDK's auth manager (the SDK is bundled with the app and served by no
 * registry). A sign-in service is not rebuilt: the login signs the account of this device in
 * without the messenger app. It gets an OTP from the SDK's API host, asks in a dialog whether to
 * sign in (cancelling there cancels the login), makes the request token the messenger app would
 * hand back, and exchanges it with the OTP for an access token, which ApiGetAccessToken caches.
 * When a token is cached already, the login refreshes it instead of asking again, and signs in
 * anew only if the refresh fails. Logout drops the cached token and tells the API host.
 */
package jp.elvivan.android.sdk.obfuscate.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.UUID;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.elvivan.android.sdk.api.ApiRequestFuture;
import jp.elvivan.android.sdk.api.ApiRequestFuture.FutureStatus;
import jp.elvivan.android.sdk.api.ApiRequestFutureListener;
import jp.elvivan.android.sdk.login.LineAuthManager;
import jp.elvivan.android.sdk.login.LineLoginFuture;
import jp.elvivan.android.sdk.login.LineLoginFuture.ProgressOfLogin;
import jp.elvivan.android.sdk.model.AccessToken;
import jp.elvivan.android.sdk.model.Otp;
import jp.elvivan.android.sdk.model.RequestToken;
import jp.elvivan.android.sdk.obfuscate.AccessTokenCache;
import jp.elvivan.android.sdk.obfuscate.api.ApiClientImpl;
import jp.elvivan.android.sdk.obfuscate.util.LineSdkLogger;

public final class LineAuthManagerImpl implements LineAuthManager {

    private static final String TAG = "LineSDK.login";

    private static final String SIGN_IN_TITLE = "Sign in";
    private static final String SIGN_IN_MESSAGE =
            "Sign in with the account of this device, and let the app use its profile and friends?";

    private LineLoginFutureImpl currentLoginFuture;

    /**
     * The future of the last login started, running or ended; null before the first.
     */
    public final synchronized LineLoginFuture getCurrentLoginFuture() {
        return currentLoginFuture;
    }

    /**
     * While a login runs, a second call gets the running login's future.
     */
    @Override
    public final LineLoginFuture login(final Activity activity) {
        final LineLoginFutureImpl future;
        synchronized (this) {
            if (currentLoginFuture != null && !currentLoginFuture.isDone()) {
                return currentLoginFuture;
            }
            future = new LineLoginFutureImpl(System.currentTimeMillis(), ProgressOfLogin.STARTED,
                    null, null, false);
            currentLoginFuture = future;
        }
        LineSdkLogger.d(TAG, "login started. future=", future);

        final ApiClientImpl apiClient = getApiClient();
        if (AccessTokenCache.getInstance().getCachedAccessToken() != null) {
            apiClient.refleshToken(new ApiRequestFutureListener<AccessToken>() {
                @Override
                public void requestComplete(ApiRequestFuture<AccessToken> tokenFuture) {
                    if (tokenFuture.getStatus() == FutureStatus.SUCCESS) {
                        succeed(future, tokenFuture.getResponseObject());
                    } else {
                        LineSdkLogger.d(TAG, tokenFuture.getCause(), "failed refreshing the cached token, signing in.");
                        requestOtp(activity, future);
                    }
                }
            });
        } else {
            requestOtp(activity, future);
        }
        return future;
    }

    /**
     * The token is dropped here at once; the API host is told in the background.
     */
    @Override
    public final void logout() {
        AccessTokenCache cache = AccessTokenCache.getInstance();
        AccessToken token = cache.getCachedAccessToken();
        cache.removeCachedAccessToken();
        if (token != null) {
            getApiClient().logout(token.accessToken, null);
        }
        LineSdkLogger.d(TAG, "logged out.");
    }

    private static ApiClientImpl getApiClient() {
        return (ApiClientImpl) LineSdkContextManager.getSdkContext().getApiClient();
    }

    private void requestOtp(final Activity activity, final LineLoginFutureImpl future) {
        getApiClient().getOtp(new ApiRequestFutureListener<Otp>() {
            @Override
            public void requestComplete(ApiRequestFuture<Otp> otpFuture) {
                if (otpFuture.getStatus() != FutureStatus.SUCCESS) {
                    fail(future, otpFuture.getCause());
                    return;
                }
                future.onGotOtp(otpFuture.getResponseObject());
                askToSignIn(activity, future);
            }
        });
    }

    private void askToSignIn(Activity activity, final LineLoginFutureImpl future) {
        new AlertDialog.Builder(activity)
                .setTitle(SIGN_IN_TITLE)
                .setMessage(SIGN_IN_MESSAGE)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signIn(future);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel(future);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(future);
                    }
                })
                .show();
    }

    private void signIn(final LineLoginFutureImpl future) {
        // the account has agreed: this is the token the messenger app would hand back
        RequestToken requestToken = RequestToken.createFromA2ALogin(UUID.randomUUID().toString());
        future.onGotRequestToken(requestToken);
        getApiClient().getAccessToken(requestToken.requestToken, future.getOtp().password,
                new ApiRequestFutureListener<AccessToken>() {
                    @Override
                    public void requestComplete(ApiRequestFuture<AccessToken> tokenFuture) {
                        if (tokenFuture.getStatus() == FutureStatus.SUCCESS) {
                            succeed(future, tokenFuture.getResponseObject());
                        } else {
                            fail(future, tokenFuture.getCause());
                        }
                    }
                });
    }

    private static void succeed(LineLoginFutureImpl future, AccessToken accessToken) {
        future.onSuccess(accessToken);
        LineSdkLogger.d(TAG, "login succeeded. future=", future);
    }

    private static void fail(LineLoginFutureImpl future, Throwable cause) {
        future.onFailed();
        LineSdkLogger.w(TAG, cause, "login failed. future=", future);
    }

    private static void cancel(LineLoginFutureImpl future) {
        future.onCancelled();
        LineSdkLogger.d(TAG, "login cancelled. future=", future);
    }
}
