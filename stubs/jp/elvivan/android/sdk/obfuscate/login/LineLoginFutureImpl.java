/*
 * Stand-in for the messenger SDK's login future (the SDK is bundled with the app and served by no
 * registry): one login's creation time, its progress, the OTP and request token it has got on the
 * way and, once it has succeeded, its access token. LineAuthManagerImpl moves it along; when it
 * ends, its listeners are told on the main thread, as are listeners added afterwards.
 */
package jp.elvivan.android.sdk.obfuscate.login;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.elvivan.android.sdk.login.LineLoginFuture;
import jp.elvivan.android.sdk.login.LineLoginFutureListener;
import jp.elvivan.android.sdk.model.AccessToken;
import jp.elvivan.android.sdk.model.Otp;
import jp.elvivan.android.sdk.model.RequestToken;

public final class LineLoginFutureImpl implements LineLoginFuture {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<LineLoginFutureListener> listeners = new ArrayList<LineLoginFutureListener>();

    private final long createdTime;
    private final boolean forceEmailLogin;
    private ProgressOfLogin progress;
    private Otp otp;
    private RequestToken requestToken;
    private AccessToken accessToken;

    public LineLoginFutureImpl(long createdTime, ProgressOfLogin progress, Otp otp,
            RequestToken requestToken, boolean forceEmailLogin) {
        this.createdTime = createdTime;
        this.progress = progress;
        this.otp = otp;
        this.requestToken = requestToken;
        this.forceEmailLogin = forceEmailLogin;
    }

    public final long getCreatedTime() {
        return createdTime;
    }

    public final boolean isForceEmailLogin() {
        return forceEmailLogin;
    }

    @Override
    public final synchronized ProgressOfLogin getProgress() {
        return progress;
    }

    public final synchronized Otp getOtp() {
        return otp;
    }

    public final synchronized RequestToken getRequestToken() {
        return requestToken;
    }

    @Override
    public final synchronized AccessToken getAccessToken() {
        return accessToken;
    }

    public final synchronized boolean isDone() {
        return progress == ProgressOfLogin.SUCCESS
                || progress == ProgressOfLogin.FAILED
                || progress == ProgressOfLogin.CANCELED;
    }

    @Override
    public final void addFutureListener(LineLoginFutureListener listener) {
        synchronized (this) {
            if (!isDone()) {
                listeners.add(listener);
                return;
            }
        }
        notifyListener(listener);
    }

    final synchronized void onGotOtp(Otp otp) {
        this.otp = otp;
        this.progress = ProgressOfLogin.GOT_OTP;
    }

    final synchronized void onGotRequestToken(RequestToken requestToken) {
        this.requestToken = requestToken;
        this.progress = ProgressOfLogin.GOT_REQUEST_TOKEN;
    }

    final void onSuccess(AccessToken accessToken) {
        end(ProgressOfLogin.SUCCESS, accessToken);
    }

    final void onFailed() {
        end(ProgressOfLogin.FAILED, null);
    }

    final void onCancelled() {
        end(ProgressOfLogin.CANCELED, null);
    }

    /**
     * Only the first end counts, so a cancel after the login has failed changes nothing.
     */
    private void end(ProgressOfLogin endProgress, AccessToken endAccessToken) {
        final List<LineLoginFutureListener> toNotify;
        synchronized (this) {
            if (isDone()) {
                return;
            }
            progress = endProgress;
            accessToken = endAccessToken;
            toNotify = new ArrayList<LineLoginFutureListener>(listeners);
            listeners.clear();
        }
        for (LineLoginFutureListener listener : toNotify) {
            notifyListener(listener);
        }
    }

    private void notifyListener(final LineLoginFutureListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.loginComplete(LineLoginFutureImpl.this);
            }
        });
    }

    @Override
    public final synchronized String toString() {
        return "LineLoginFutureImpl[createdTime=" + createdTime + ", progress=" + progress
                + ", forceEmailLogin=" + forceEmailLogin + "]";
    }
}
