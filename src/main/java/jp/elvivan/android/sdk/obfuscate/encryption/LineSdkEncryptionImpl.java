/*
 * Encrypts and decrypts bytes and strings with AES, using a key chosen by category id. The key
 * bytes come from Lspg.gk and are cached per category id after first use. The string methods work
 * on UTF-8 bytes, encrypting to Base64 text and decoding Base64 back before decrypting. Any
 * failure is logged and the method returns null instead of throwing.
 */
package jp.elvivan.android.sdk.obfuscate.encryption;

import android.content.Context;
import android.util.SparseArray;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.elvivan.android.sdk.encryption.LineSdkEncryption;
import jp.elvivan.android.sdk.obfuscate.util.LineSdkLogger;
import jp.elvivan.android.sdk.util.Lspg;

public final class LineSdkEncryptionImpl implements LineSdkEncryption {

    /**
     * Key bytes per categoryId; reads and writes are done while holding this object's lock.
     */
    private final SparseArray<byte[]> cachedKeys = new SparseArray<byte[]>();

    @Override
    public final byte[] encrypt(final Context context, final int categoryId, final byte[] data) {
        byte[] encrypted = null;
        if (null != data) {
            try {
                // A new Cipher is made on every call, so no cipher state is shared between calls;
                // plain "AES" leaves the mode and padding to the provider's defaults.
                final Cipher cipher = Cipher.getInstance("AES");
                final SecretKeySpec key = new SecretKeySpec(
                        getRawKey(context, categoryId), "AES");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                encrypted = cipher.doFinal(data);
            } catch (final Throwable th) {
                LineSdkLogger.w("LineSDK", th, "failed encrypt.");
            }
        }
        return encrypted;
    }

    @Override
    public final String encrypt(final Context context, final int categoryId, final String data) {
        String encrypted = null;
        if (null != data) {
            try {
                encrypted = Base64.encodeBytes(
                        encrypt(context, categoryId, data.getBytes("UTF-8")));
            } catch (final Throwable th) {
                LineSdkLogger.w("LineSDK", th, "failed encrypt.");
            }
        }
        return encrypted;
    }

    @Override
    public final byte[] decrypt(final Context context, final int categoryId, final byte[] data) {
        byte[] decrypted = null;
        if (null != data) {
            try {
                final Cipher cipher = Cipher.getInstance("AES");
                final SecretKeySpec key = new SecretKeySpec(
                        getRawKey(context, categoryId), "AES");
                cipher.init(Cipher.DECRYPT_MODE, key);
                decrypted = cipher.doFinal(data);
            } catch (final Throwable th) {
                LineSdkLogger.w("LineSDK", th, "failed encrypt.");
            }
        }
        return decrypted;
    }

    @Override
    public final String decrypt(final Context context, final int categoryId, final String data) {
        String decrypted = null;
        if (null != data) {
            try {
                final byte[] decoded = Base64.decode(data);
                // If the byte decrypt fails and returns null, new String throws here, and the
                // catch below returns null.
                decrypted = new String(decrypt(context, categoryId, decoded), "UTF-8");
            } catch (final Throwable th) {
                LineSdkLogger.w("LineSDK", th, "failed encrypt.");
            }
        }
        return decrypted;
    }

    /**
     * The lock is held only around cache access, not while the key is generated, so two threads
     * that miss at once may both call Lspg.gk, and the later put replaces the first.
     */
    private final byte[] getRawKey(final Context context, final int categoryId) {
        byte[] cachedKey = null;
        synchronized (this) {
            cachedKey = cachedKeys.get(categoryId);
        }
        if (null == cachedKey) {
            final byte[] createdKey = Lspg.gk(context, categoryId);
            synchronized (this) {
                cachedKeys.put(categoryId, createdKey);
            }
            return createdKey;
        }
        return cachedKey;
    }
}
