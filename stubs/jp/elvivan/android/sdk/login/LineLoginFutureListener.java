/*
 * Stand-in for the messenger SDK's login listener (the SDK is bundled with the app and served by no
 * registry). It is called once on the main thread when the login has succeeded, failed or been
 * cancelled.
 */
package jp.elvivan.android.sdk.login;

public interface LineLoginFutureListener {
    void loginComplete(LineLoginFuture future);
}
