/*
 * Keeps one process-wide access token, backed by encrypted entries in a private SharedPreferences
 * file. getCachedAccessToken loads the token from storage on first use and keeps it in memory.
 * saveAccessToken writes every field and replaces the in-memory copy, and removeCachedAccessToken
 * wipes the file and drops the copy. All three lock on the single instance returned by
 * getInstance, and each storage access needs LineSdkContextManager to already hold an SDK context.
 */
package jp.elvivan.android.sdk.obfuscate;

import android.content.Context;
import android.content.SharedPreferences;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.elvivan.android.sdk.encryption.LineSdkEncryption;
import jp.elvivan.android.sdk.encryption.LineSdkEncryptionFactory;
import jp.elvivan.android.sdk.model.AccessToken;
import jp.elvivan.android.sdk.obfuscate.util.LineSdkLogger;

public final class AccessTokenCache {
    /**
     * Preference keys for the mid, access token, expiry and refresh token; the expiry is the only
     * one stored unencrypted, as a long.
     */
    private static final String SHARED_PREF_KEY_MID = "1";
    private static final String SHARED_PREF_KEY_ACCESS_TOKEN = "2";
    private static final String SHARED_PREF_KEY_EXPIRE = "3";
    private static final String SHARED_PREF_KEY_REFRESH_TOKEN = "4";

    // key id handed to LineSdkEncryption for the stored values
    private static final int STORAGE_KEY = 3455546;

    /**
     * In-memory copy of the token. Null means either nothing has been loaded yet or nothing is
     * stored, so a null result triggers another storage read on the next call.
     */
    private AccessToken cachedAccessToken; 

    private AccessTokenCache() {}

    public static final AccessTokenCache getInstance() {
        if (myInstance == null) {
            synchronized (AccessTokenCache.class) {
                if (myInstance == null) myInstance = new AccessTokenCache();
            }
        }
        return myInstance;
    }
    private static AccessTokenCache  myInstance;

    /**
     * Opens the app-private preference file named "linesdk-2" through the application context of
     * the SDK context.
     */
    private static SharedPreferences getSharedPreferences() {
        String preferenceName = "linesdk" +"-"+ 2;
        return LineSdkContextManager.getSdkContext().getApplicationContext().getSharedPreferences(preferenceName,  Context.MODE_PRIVATE);
    }

   /**
    * Returns null unless both the mid and the access token come back non-null from decrypt. Once a
    * token is built, later calls return it without touching storage until save or remove replaces
    * it.
    */
   public final AccessToken getCachedAccessToken() {
        if (cachedAccessToken == null) {
            synchronized (this) {
                if (cachedAccessToken == null) {
                    SharedPreferences shardPrefs = getSharedPreferences();
                    LineSdkEncryption encryption = LineSdkEncryptionFactory.getLineSdkEncryption();
                    Context appContext = LineSdkContextManager.getSdkContext().getApplicationContext();

                    // The mid is read first; when it is absent, the other entries are never read
                    // and the result stays null.
                    String mid = encryption.decrypt(appContext, STORAGE_KEY,shardPrefs.getString(SHARED_PREF_KEY_MID, null));
                    AccessToken tmpToken = null;
                    if (mid != null) {
                        String tmpAccessToken = encryption.decrypt(appContext,  STORAGE_KEY,shardPrefs.getString(SHARED_PREF_KEY_ACCESS_TOKEN, null));
                        // A missing expiry reads as -1.
                        long tmpExpire = shardPrefs.getLong(SHARED_PREF_KEY_EXPIRE, -1);
                        String tmpRefreshToken = encryption.decrypt(appContext,  STORAGE_KEY,shardPrefs.getString(SHARED_PREF_KEY_REFRESH_TOKEN, null));
                        if (tmpAccessToken != null) {
                            tmpToken = new AccessToken(mid, tmpAccessToken, tmpExpire, tmpRefreshToken);
                        }
                    }
                    this.cachedAccessToken = tmpToken;
                }
            }
        }
        return cachedAccessToken;
    }

   /**
    * A null token wipes storage through removeCachedAccessToken and returns false even when the
    * wipe succeeded. For a non-null token, any exception during encryption or writing is logged
    * and reported as false.
    */
   public final boolean saveAccessToken(AccessToken token) {
        try {
            if (token == null) {
                this.removeCachedAccessToken();
                return false;
            } else {
                synchronized (this) {
                    SharedPreferences shardPrefs = getSharedPreferences();
                    LineSdkEncryption encryption = LineSdkEncryptionFactory.getLineSdkEncryption();
                    Context appContext = LineSdkContextManager.getSdkContext().getApplicationContext();
                    SharedPreferences.Editor editor = shardPrefs.edit();
                    editor.putString(SHARED_PREF_KEY_MID, encryption.encrypt(appContext, STORAGE_KEY,token.mid));
                    editor.putString(SHARED_PREF_KEY_ACCESS_TOKEN, encryption.encrypt(appContext,  STORAGE_KEY,token.accessToken));
                    editor.putLong(SHARED_PREF_KEY_EXPIRE, token.expire);
                    editor.putString(SHARED_PREF_KEY_REFRESH_TOKEN, encryption.encrypt(appContext,  STORAGE_KEY,token.refreshToken));
                    // commit writes synchronously, and the in-memory copy is replaced only after
                    // it, so an exception before this point leaves the previous cached token in
                    // place.
                    editor.commit();
                    this.cachedAccessToken = token;
                    return true;
                }
            }
        } catch (Throwable tr) {
            LineSdkLogger.w("LineSDK.login", tr, "failed AccessTokenCacheImpl.saveAccessToken().");
            return false;
        }
    }

   public final boolean removeCachedAccessToken() {
        synchronized (this) {
            try {
                // Clears every entry in the preference file, not only the four token keys, then
                // drops the in-memory copy. If this throws, the failure is logged, false is
                // returned and the old copy is kept.
                getSharedPreferences().edit().clear().commit();
                cachedAccessToken = null;
                return true;
            } catch (Throwable tr) {
                LineSdkLogger.w("LineSDK.login", tr, "failed AccessTokenCacheImpl.removeCachedAccessToken().");
                return false;
            }
        }
    }

}
