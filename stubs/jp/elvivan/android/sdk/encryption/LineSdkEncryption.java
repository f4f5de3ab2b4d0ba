/*
 * Stand-in for the messenger SDK's encryption interface (the SDK is bundled with the app and served
 * by no registry): encrypts and decrypts the values the SDK keeps in its preference files, with one
 * key per category id. The String forms carry the encrypted bytes as Base64 text.
 */
package jp.elvivan.android.sdk.encryption;

import android.content.Context;

public interface LineSdkEncryption {

    byte[] encrypt(Context context, int categoryId, byte[] data);

    String encrypt(Context context, int categoryId, String data);

    byte[] decrypt(Context context, int categoryId, byte[] data);

    String decrypt(Context context, int categoryId, String data);
}
