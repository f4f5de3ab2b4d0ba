/*
 * Stand-in for the messenger SDK's encryption factory (the SDK is bundled with the app and served
 * by no registry): hands out the one LineSdkEncryptionImpl of the process, so its key cache is
 * shared.
 */
package jp.elvivan.android.sdk.encryption;

import jp.elvivan.android.sdk.obfuscate.encryption.LineSdkEncryptionImpl;

public final class LineSdkEncryptionFactory {

    private static LineSdkEncryption myInstance;

    private LineSdkEncryptionFactory() {}

    public static LineSdkEncryption getLineSdkEncryption() {
        if (myInstance == null) {
            synchronized (LineSdkEncryptionFactory.class) {
                if (myInstance == null) {
                    myInstance = new LineSdkEncryptionImpl();
                }
            }
        }
        return myInstance;
    }
}
