/*
 * Runs one HTTP API call and reports its outcome to a future. The public-facing request method
 * optionally reads the cached access token, builds the URL through getUrl, opens a connection and
 * sets the token header. It then hands sending to the subclass's request overload and reading to
 * parseResponse. A JSON error becomes an ILLEGAL_RESPONSE failure. An expired-token error on any
 * API type other than the token, OTP and logout calls is swallowed, and the method returns true so
 * the caller can refresh the token and retry. Every other throwable goes to onFailed, and an
 * opened connection is disconnected in all cases.
 */
package jp.elvivan.android.sdk.obfuscate.api.network;

import java.io.IOException;
import java.net.HttpURLConnection;

import jp.elvivan.android.sdk.exception.LineSdkApiError;
import jp.elvivan.android.sdk.exception.LineSdkApiException;
import jp.elvivan.android.sdk.exception.LineSdkApiServerError;
import jp.elvivan.android.sdk.model.AccessToken;
import jp.elvivan.android.sdk.obfuscate.AccessTokenCache;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequest;
import jp.elvivan.android.sdk.obfuscate.api.ApiRequestFutureImpl;
import jp.elvivan.android.sdk.obfuscate.util.LineSdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractApiProcess<RO> {
    /**
     * Fixed by each subclass at construction; when true, request fetches the cached token and
     * sends it as the X-Line-ChannelToken header.
     */
    private final boolean needAccessToken;
    
    protected AbstractApiProcess(boolean needAccessToken) {
        this.needAccessToken = needAccessToken;
    }
    
    protected final boolean request(ApiRequest request, ApiRequestFutureImpl<?> requestFuture) {
        // Set only when parsing fails with an expired token on a retry-eligible API type; the
        // method returns it so the caller knows to refresh and call again.
        boolean needRefleshToken = false;
        @SuppressWarnings("unchecked")
        ApiRequestFutureImpl<RO> future = (ApiRequestFutureImpl<RO>) requestFuture;
        HttpURLConnection conn = null;
        try {
            // The token is read before any connection exists, so a missing token throws
            // NOT_FOUND_ACCESS_TOKEN and goes straight to onFailed.
            final String accessToken = needAccessToken ? getAccessToken(request) : null;
            
            final String url = getUrl(request);
            conn = HttpUrlConnectionHelper.openConnection(url);
            
            if (needAccessToken) {
                conn.setRequestProperty("X-Line-ChannelToken", accessToken);
            }
            
            request(conn, request, future);
            
            // Reads the response headers before the body is parsed.
            conn.getHeaderFields();
            
            RO responseObject = null;
            try {
                responseObject = parseResponse(conn);
            } catch (JSONException e) {
                throw new LineSdkApiException(LineSdkApiError.ILLEGAL_RESPONSE, e);
            } catch (LineSdkApiException e) {
                // Token, OTP, logout and refresh calls cannot be retried after a refresh, so their
                // expired-token errors are rethrown like any other failure.
                switch(request.apiType) {
                case GET_ACCESS_TOKEN:
                case GET_OTP:
                case LOGOUT:
                case REFRESH_ACCESS_TOKEN:
                    // In these cases, we cant retry request on access token expired.
                    break;
                default:
                    needRefleshToken = e.isAccessTokenExpired();
                    break;
                }
                if (!needRefleshToken) {
                    throw e;
                }
            }
            
            LineSdkLogger.debugResponseHeaders("LineSDK.api.nw.res", "url=", url, ", request=", request, "\r\n",
                        "responseHeaders : ", "\r\n", conn, "\r\n",
                        "responseObject : ", responseObject);
            
            // When a refresh is needed, the future gets neither onSuccess nor onFailed here, and
            // the logged responseObject is null.
            if (!needRefleshToken && future != null) {
                future.onSuccess(responseObject);
            }
        } catch (Throwable t) {
            if (requestFuture != null) {
                requestFuture.onFailed(t);
            }
            LineSdkLogger.d("LineSDK.api.nw", t, "failed request. ", request);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return needRefleshToken;
    }
    
    /**
     * Throws when there is no cached token or its token string is null, so callers never send a
     * null header value.
     */
    protected String getAccessToken(ApiRequest request) throws LineSdkApiException {
        AccessToken accessToken = AccessTokenCache.getInstance().getCachedAccessToken();
        
        if (accessToken == null || accessToken.accessToken == null) {
            throw new LineSdkApiException(LineSdkApiError.NOT_FOUND_ACCESS_TOKEN);
        }
        return accessToken.accessToken;
    }

    protected abstract void request(HttpURLConnection conn, ApiRequest request, ApiRequestFutureImpl<RO> future)
            throws Exception;

    protected abstract RO parseResponse(HttpURLConnection conn) throws Exception;

    /**
     * Never throws. It returns null when the body is not a JSON object, when statusCode is missing
     * (it defaults to -1) or negative, or when parsing fails.
     */
    protected static LineSdkApiServerError getServerError(HttpURLConnection conn) {
        try {
            final JSONObject jsonObject = HttpUrlConnectionHelper.getJsonData(conn);
            if (jsonObject != null) {
                final int statusCode = jsonObject.optInt("statusCode", -1);
                final String statusMessage = jsonObject.optString("statusMessage");
                if (statusCode >= 0 && statusMessage != null) {
                    return new LineSdkApiServerError(statusCode, statusMessage);
                }
            }
        } catch (Throwable t) {
            LineSdkLogger.w("LineSDK.api.nw.res", t, "failed parse to LineSdkServerError.");
        }
        return null;
    }

    protected String getUrl(ApiRequest request) {
        return UrlBuilder.buildUri(request);
    }
    
    /**
     * Logs the request headers just before connecting, since connect sends them.
     */
    protected static void connect(final HttpURLConnection conn) throws IOException {
        LineSdkLogger.debugRequestHeaders("LineSDK.api.nw.req", "url=", conn.getURL(), "\r\n",
                "requestHeaders : ", "\r\n", conn);
        
        conn.connect();
    }
}
