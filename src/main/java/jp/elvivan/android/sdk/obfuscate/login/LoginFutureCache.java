/*
 * Keeps the state of one login in progress so it can be resumed: its creation time, progress,
 * one-time password, request token and force-email-login flag. The state is held in memory and in
 * a private SharedPreferences file. saveLoginFuture writes to both, but skips the write when the
 * creation time and progress match the last saved state. loadSavedLoginFuture prefers the
 * in-memory copy, falls back to the file, and then refills memory. State more than one hour past
 * its creation time counts as absent, and string secrets are encrypted with a fixed seed; save and
 * load both lock on the shared instance.
 */
package jp.elvivan.android.sdk.obfuscate.login;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.elvivan.android.sdk.encryption.LineSdkEncryption;
import jp.elvivan.android.sdk.encryption.LineSdkEncryptionFactory;
import jp.elvivan.android.sdk.login.LineLoginFuture.ProgressOfLogin;
import jp.elvivan.android.sdk.model.Otp;
import jp.elvivan.android.sdk.model.RequestToken;
import jp.elvivan.android.sdk.obfuscate.util.LineSdkLogger;

public class LoginFutureCache {
    /**
     * In-memory copy of the last saved or loaded state; a creation time of 0 (the initial value)
     * or -1 (set on reset) fails the "> 0" check in loadSavedLoginFuture, so either means nothing
     * is cached.
     */
    private long lastSavedFutureCreatedTime;
    private ProgressOfLogin lastSavedFutureProgress;
    private RequestToken lastSavedFutureRequestToken;
    private boolean lastSavedForceEmailLogin;
    private Otp lastSavedFutureOtp;

    /**
     * Lifetime of a saved future, counted from its creation time: 3,600,000 ms.
     */
    private static final long EXPIRE = TimeUnit.HOURS.toMillis(1);

    /**
     * KEY_EXPIRE stores the future's creation time, from which expiry is computed, and KEY_RAND
     * stores the force-email-login flag.
     */
    private static final String KEY_EXPIRE = "1";
    private static final String KEY_PROGRESS = "2";
    private static final String KEY_OTP_PASS = "3";
    private static final String KEY_OTP_ID = "4";
    private static final String KEY_REQUEST_TOKEN = "5";
    private static final String KEY_EXPIRE_TOKEN = "6";
    private static final String KEY_REFRESH_TOKEN = "7";
    private static final String KEY_FROM_WEBLOGIN = "8";
    private static final String KEY_RAND = "9";

    /**
     * Passed to every encrypt and decrypt call, so the save and load paths use the same value.
     */
    private static final int SEED = 32454345;

    private static final String TAG = "LineSDK.login.cache";

    private static LoginFutureCache myInstance;

    private LoginFutureCache() {}

    /**
     * Returns the one shared instance, creating it under the class lock on first use.
     */
    public static LoginFutureCache getInstance() {
        if (myInstance == null) {
            synchronized(LoginFutureCache.class) {
                if (myInstance == null) {
                    myInstance = new LoginFutureCache();
                }
            }
        }
        return myInstance;
    }

    /**
     * saveLoginFuture and removeSavedFuture call clear() on this file, which wipes every key in
     * it.
     */
    private static SharedPreferences getSharedPreferences() {
        return LineSdkContextManager.getSdkContext().getApplicationContext().
                getSharedPreferences("linesdk-1", Context.MODE_PRIVATE);
    }

    /**
     * A null future resets memory to the empty state, so the next load reads the file instead.
     */
    private final void setLastSavedFuture(LineLoginFutureImpl future) {
        if (future == null) {
            lastSavedFutureCreatedTime = -1;
            lastSavedFutureProgress = ProgressOfLogin.STARTED;
            lastSavedFutureOtp = null;
            lastSavedFutureRequestToken = null;
            lastSavedForceEmailLogin = false;
        } else {
            lastSavedFutureCreatedTime = future.getCreatedTime();
            lastSavedFutureProgress = future.getProgress();
            lastSavedFutureOtp = future.getOtp();
            lastSavedFutureRequestToken = future.getRequestToken();
            lastSavedForceEmailLogin = future.isForceEmailLogin();
        }
    }

    public final void saveLoginFuture(final LineLoginFutureImpl future) {
        synchronized (this) {
            // A future with the same creation time and progress is not written again, even if its
            // OTP or token changed.
            if (future == null ||
                (lastSavedFutureCreatedTime == future.getCreatedTime() && lastSavedFutureProgress == future.getProgress())) {
                LineSdkLogger.debugBatch(TAG, 
                    "Not save loginFuture because LastSavedFuture was same or save target future is null.", "\r\n",
                    "    future=", future, "    lastSavedFuture[", "\r\n",
                    "        forceEmailLogin=", lastSavedForceEmailLogin, "\r\n", 
                    "        createdTime=", lastSavedFutureCreatedTime, "\r\n", lastSavedFutureProgress, "\r\n",
                    "        otp=", lastSavedFutureOtp,
                    "        requestToken=", lastSavedFutureRequestToken, "\r\n", 
                    "    ]");
            } else {
                // Memory is updated before the write; if the write throws, it is reset below so
                // memory never claims state the file lacks.
                setLastSavedFuture(future);
                try {
                    SharedPreferences.Editor editor = getSharedPreferences().edit();
                    // Clearing first keeps an earlier future's OTP or token keys from lingering
                    // when the new future has none.
                    editor.clear();

                    editor.putBoolean(KEY_RAND, future.isForceEmailLogin());
                    editor.putLong(KEY_EXPIRE, future.getCreatedTime());
                    // Progress is stored by its code and read back through findValueByCode.
                    editor.putInt(KEY_PROGRESS, future.getProgress().code);

                    LineSdkEncryption enc = LineSdkEncryptionFactory.getLineSdkEncryption();
                    Context ctx = LineSdkContextManager.getSdkContext().getApplicationContext();

                    {
                        final Otp otp = future.getOtp();
                        if (otp != null) {
                            editor.putString(KEY_OTP_PASS, enc.encrypt(ctx, SEED, otp.password));
                            editor.putString(KEY_OTP_ID, enc.encrypt(ctx, SEED, otp.id));
                        }
                    }
    
                    {
                        RequestToken rToken = future.getRequestToken();
                        if (rToken != null) {
                            editor.putString(KEY_REQUEST_TOKEN, enc.encrypt(ctx, SEED, rToken.requestToken));
                            // Expiry and refresh token are read back only when the web-login flag
                            // is set.
                            editor.putLong(KEY_EXPIRE_TOKEN, rToken.expire);
                            editor.putString(KEY_REFRESH_TOKEN, enc.encrypt(ctx, SEED, rToken.refleshToken));
                            editor.putBoolean(KEY_FROM_WEBLOGIN, rToken.isFromWebLogin);
                        }
                    }

                    // commit() writes synchronously, so the state is on disk before the lock is
                    // released.
                    editor.commit();

                    LineSdkLogger.d(TAG, "saved loginFuture. future=", future);
                } catch (Throwable t) {
                    LineSdkLogger.d(TAG, t, "failed saving loginFuture. future=", future);
                    setLastSavedFuture(null);
                }
            }
        }
    }
    
    public final LineLoginFutureImpl loadSavedLoginFuture() {
        LineLoginFutureImpl future = null;
        synchronized (this) {
            // Example: created at 1,000,000 ms, the memory copy is served while the current time
            // is at most 4,600,000 ms.
            if (lastSavedFutureCreatedTime > 0 && lastSavedFutureCreatedTime + EXPIRE >= System.currentTimeMillis()) {
                future = new LineLoginFutureImpl(
                        lastSavedFutureCreatedTime, lastSavedFutureProgress, lastSavedFutureOtp,
                        lastSavedFutureRequestToken, lastSavedForceEmailLogin);

                LineSdkLogger.d(TAG, "loaded loginFuture from memory cache. future=", future);
                return future;
            }

            SharedPreferences pref = getSharedPreferences();

            final long expire = pref.getLong(KEY_EXPIRE, -1);
            
            // A missing key reads as -1 and counts as absent. A timestamp of exactly 0 is also
            // expired, but it is not removed because it is not > 0.
            if(expire < 0 || expire + EXPIRE < System.currentTimeMillis()) {
                if (expire > 0) {
                    // The whole file is cleared; the memory copy already failed its own check
                    // above.
                    removeSavedFuture();
                    LineSdkLogger.d(TAG, "Cached Future was expired. createdTime=", expire);
                } else {
                    LineSdkLogger.d(TAG, "Not exists cached future.");
                }
                return null;
            } else {
                final boolean forceEmailLogin = pref.getBoolean(KEY_RAND, false);
                // A missing progress key passes -1 to findValueByCode.
                final ProgressOfLogin progress = ProgressOfLogin.findValueByCode( pref.getInt(KEY_PROGRESS, -1));
                
                Otp otp = null;
                RequestToken rToken = null;
                LineSdkEncryption enc = LineSdkEncryptionFactory.getLineSdkEncryption();
                Context ctx = LineSdkContextManager.getSdkContext().getApplicationContext();

                {
                    // Missing keys pass null to decrypt; an Otp is built only when both the
                    // password and the id come back non-null.
                    final String pass = enc.decrypt(ctx, SEED, pref.getString(KEY_OTP_PASS, null));
                    final String id = enc.decrypt(ctx, SEED, pref.getString(KEY_OTP_ID, null));
                    if (pass != null && id != null) {
                        otp = new Otp(id, pass);
                    }
                }

                {
                    final String requestToken = enc.decrypt(ctx, SEED, pref.getString(KEY_REQUEST_TOKEN, null));
                    final boolean isFromWebLogin = pref.getBoolean(KEY_FROM_WEBLOGIN, false);
                    
                    if (requestToken != null) {
                        // Web-login tokens carry an expiry and a refresh token; the other kind is
                        // rebuilt from the request token alone.
                        if (isFromWebLogin) {
                            final long eToken = pref.getLong(KEY_EXPIRE_TOKEN, -1);
                            final String rfToken = enc.decrypt(ctx, SEED, pref.getString(KEY_REFRESH_TOKEN, null));
                            rToken = RequestToken.createFromWebLogin(requestToken, eToken, rfToken);
                        } else {
                            rToken = RequestToken.createFromA2ALogin(requestToken);
                        }
                    }
                }
                
                future = new LineLoginFutureImpl(expire, progress, otp, rToken, forceEmailLogin);

                // Refilling memory lets later loads within the hour skip the preferences file and
                // decryption.
                setLastSavedFuture(future);
            }
        }
        LineSdkLogger.d(TAG, "loaded loginFuture. future=", future);
        return future;
    }

    /**
     * Only the file is cleared; the in-memory copy is left as is, so loadSavedLoginFuture can
     * still return it while it is within the hour.
     */
    public static void removeSavedFuture() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.clear();
        editor.commit();
        LineSdkLogger.d(TAG, "removed cached loginFuture.");
    }
}
