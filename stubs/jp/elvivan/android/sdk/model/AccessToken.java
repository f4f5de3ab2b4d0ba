/*
 * Stand-in for the messenger SDK's access token model (the SDK is bundled with the app and served
 * by no registry): the signed-in account's mid with its access and refresh tokens.
 */
package jp.elvivan.android.sdk.model;

public final class AccessToken {
    public final String mid;
    public final String accessToken;
    public final long expire;
    public final String refreshToken;

    public AccessToken(String mid, String accessToken, long expire, String refreshToken) {
        this.mid = mid;
        this.accessToken = accessToken;
        this.expire = expire;
        this.refreshToken = refreshToken;
    }
}
