/*
 * Stand-in for the messenger SDK's Base64 codec (the SDK is bundled with the app and served by no
 * registry): standard Base64 through Android's codec, encoded on one line.
 */
package jp.elvivan.android.sdk.obfuscate.encryption;

public final class Base64 {

    private Base64() {}

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }
}
