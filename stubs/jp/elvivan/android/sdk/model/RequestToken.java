/*
 * Stand-in for the messenger SDK's request token model (the SDK is bundled with the app and served
 * by no registry): the token a login gets once the account has agreed, which is then exchanged for
 * an access token. A web login's token also has an expiry and a refresh token.
 */
package jp.elvivan.android.sdk.model;

public final class RequestToken {
    public final String requestToken;
    public final long expire;
    public final String refleshToken;
    public final boolean isFromWebLogin;

    private RequestToken(String requestToken, long expire, String refleshToken, boolean isFromWebLogin) {
        this.requestToken = requestToken;
        this.expire = expire;
        this.refleshToken = refleshToken;
        this.isFromWebLogin = isFromWebLogin;
    }

    public static RequestToken createFromWebLogin(String requestToken, long expire, String refleshToken) {
        return new RequestToken(requestToken, expire, refleshToken, true);
    }

    public static RequestToken createFromA2ALogin(String requestToken) {
        return new RequestToken(requestToken, -1, null, false);
    }
}
