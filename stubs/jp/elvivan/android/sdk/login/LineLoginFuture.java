/*
 * Stand-in for the messenger SDK's login future (the SDK is bundled with the app and served by no
 * registry): how far one login has come and, once it has succeeded, the access token it got.
 */
package jp.elvivan.android.sdk.login;

import jp.elvivan.android.sdk.model.AccessToken;

public interface LineLoginFuture {

    /**
     * The steps of a login in order; SUCCESS, FAILED and CANCELED end it. The code is what the
     * login cache stores.
     */
    public enum ProgressOfLogin {
        STARTED(0),
        GOT_OTP(1),
        GOT_REQUEST_TOKEN(2),
        SUCCESS(3),
        FAILED(4),
        CANCELED(5);

        public final int code;

        ProgressOfLogin(int code) {
            this.code = code;
        }

        /**
         * Null for a code no step has.
         */
        public static ProgressOfLogin findValueByCode(int code) {
            for (ProgressOfLogin progress : values()) {
                if (progress.code == code) {
                    return progress;
                }
            }
            return null;
        }
    }

    /**
     * The listener is told when the login ends, or at once if it has ended already.
     */
    void addFutureListener(LineLoginFutureListener listener);

    ProgressOfLogin getProgress();

    /**
     * The access token of a successful login, else null.
     */
    AccessToken getAccessToken();
}
