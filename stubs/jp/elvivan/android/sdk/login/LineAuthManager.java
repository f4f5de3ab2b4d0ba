/*
 * Stand-in for the messenger SDK's auth manager interface (the SDK is bundled with the app and
 * served by no registry): starts a login, whose outcome the returned future tells, and signs the
 * account out.
 */
package jp.elvivan.android.sdk.login;

import android.app.Activity;

public interface LineAuthManager {

    LineLoginFuture login(Activity activity);

    void logout();
}
