/*
 * Stand-in for the messenger SDK's key provider (the SDK is bundled with the app and served by no
 * registry): gives LineSdkEncryptionImpl a 128-bit AES key per category id. A category's key is made
 * at random on first use and kept in the app's private preferences, so it stays the same for the
 * install and what was encrypted with it can be decrypted after a restart.
 */
package jp.elvivan.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

import jp.elvivan.android.sdk.obfuscate.encryption.Base64;

public final class Lspg {

    // apart from the files the token and login caches clear as a whole
    private static final String PREFERENCE_NAME = "linesdk-keys";

    private static final int KEY_LENGTH = 16;

    private Lspg() {}

    public static synchronized byte[] gk(Context context, int categoryId) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String name = String.valueOf(categoryId);
        String stored = pref.getString(name, null);
        if (stored != null) {
            return Base64.decode(stored);
        }
        byte[] key = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(key);
        pref.edit().putString(name, Base64.encodeBytes(key)).commit();
        return key;
    }
}
