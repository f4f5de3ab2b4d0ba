/*
 * Returns the login future held by the SDK's auth manager, downcast to its implementation class.
 * It throws RuntimeException when the auth manager, or a non-null future, is of another class.
 */
package jp.elvivan.android.sdk.activity;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.elvivan.android.sdk.login.LineAuthManager;
import jp.elvivan.android.sdk.login.LineLoginFuture;
import jp.elvivan.android.sdk.obfuscate.login.LineAuthManagerImpl;
import jp.elvivan.android.sdk.obfuscate.login.LineLoginFutureImpl;

public final class LoginFutureHelper {

    protected static final LineLoginFutureImpl getCurrentFuture() {
        LineAuthManager authManager = LineSdkContextManager.getSdkContext().getAuthManager();
        if (!(authManager instanceof LineAuthManagerImpl)) {
            throw new RuntimeException("AuthManager instance was not jp.elvivan.android.sdk.login.impl.LineAuthManagerImpl.");
        }
        final LineLoginFuture future = ((LineAuthManagerImpl) authManager).getCurrentLoginFuture();
        // A null future skips the type check and passes through the cast as null, so callers must
        // handle a null result.
        if (future != null) {
            if (!(future instanceof LineLoginFutureImpl)) {
                throw new RuntimeException("LoginFuture instance was not jp.elvivan.android.sdk.login.impl.LineLoginFutureImpl.");
            }
        }
        return (LineLoginFutureImpl) future;
    }
}
