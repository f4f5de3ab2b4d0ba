/*
 * Stand-in servers for the hosts the app talks to (see Servers): the messenger's sign-in state, one
 * time passwords and access tokens, shared by the SDK's API host, the OBS and the app's own API
 * (which takes the SDK's access token). Kept in memory: a restart signs every client out.
 */
package standin.server;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Accounts {

    /** Access tokens are good for this long; then the client refreshes them. */
    static final long TOKEN_LIFETIME_MILLIS = 30L * 24 * 60 * 60 * 1000;

    enum Check { VALID, MISSING, UNKNOWN, EXPIRED }

    static final class Token {
        final String mid;
        final String channelId;
        final String accessToken;
        final String refreshToken;
        final long expire;

        Token(String mid, String channelId, String accessToken, String refreshToken, long expire) {
            this.mid = mid;
            this.channelId = channelId;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expire = expire;
        }
    }

    private final SecureRandom random = new SecureRandom();
    /** One time password → channel id, until redeemed. */
    private final Map<String, String> otps = new ConcurrentHashMap<>();
    private final Map<String, Token> byAccessToken = new ConcurrentHashMap<>();
    private final Map<String, Token> byRefreshToken = new ConcurrentHashMap<>();

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** Returns {otpId, otp}. */
    String[] issueOtp(String channelId) {
        String otp = randomHex(8);
        otps.put(otp, channelId);
        return new String[] {randomHex(8), otp};
    }

    /** Null when the password was never issued or is used up. */
    Token redeemOtp(String otp, String mid) {
        String channelId = otp == null ? null : otps.remove(otp);
        return channelId == null ? null : issue(mid, channelId);
    }

    /** A new token pair for the refresh token's account; the old pair stops working. Null if unknown. */
    Token refresh(String refreshToken) {
        Token old = refreshToken == null ? null : byRefreshToken.remove(refreshToken);
        if (old == null) {
            return null;
        }
        byAccessToken.remove(old.accessToken);
        return issue(old.mid, old.channelId);
    }

    private Token issue(String mid, String channelId) {
        Token token = new Token(mid, channelId, randomHex(24), randomHex(24),
                System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
        byAccessToken.put(token.accessToken, token);
        byRefreshToken.put(token.refreshToken, token);
        return token;
    }

    Check check(String accessToken) {
        if (accessToken == null || accessToken.isEmpty()) {
            return Check.MISSING;
        }
        Token token = byAccessToken.get(accessToken);
        if (token == null) {
            return Check.UNKNOWN;
        }
        return token.expire < System.currentTimeMillis() ? Check.EXPIRED : Check.VALID;
    }

    /** The valid token's record, or null. */
    Token token(String accessToken) {
        return check(accessToken) == Check.VALID ? byAccessToken.get(accessToken) : null;
    }

    boolean revoke(String accessToken) {
        Token token = token(accessToken);
        if (token == null) {
            return false;
        }
        byAccessToken.remove(token.accessToken);
        byRefreshToken.remove(token.refreshToken);
        return true;
    }
}
