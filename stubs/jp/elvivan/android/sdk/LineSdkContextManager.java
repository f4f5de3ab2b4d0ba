/*
 * Stand-in for the messenger SDK's entry point (the SDK is bundled with the app and served by no
 * registry): the application initializes the SDK once at its start, and everything else reaches
 * the SDK's context through getSdkContext().
 */
package jp.elvivan.android.sdk;

import android.content.Context;

public final class LineSdkContextManager {

    private static volatile LineSdkContext sdkContext;

    private LineSdkContextManager() {}

    /**
     * Each call makes a new context for the given application, so a new Application (as each
     * Robolectric test has) is not served the previous one's.
     */
    public static void initialize(Context context) {
        sdkContext = new LineSdkContext(context.getApplicationContext());
    }

    /**
     * Null until initialize has been called.
     */
    public static LineSdkContext getSdkContext() {
        return sdkContext;
    }
}
