/*
 * Stand-in for the messenger SDK's API exception (the SDK is bundled with the app and served by no
 * registry): the error kind; a server error also carries the HTTP status, and the message tells the
 * server's error body.
 */
package jp.elvivan.android.sdk.exception;

import java.net.HttpURLConnection;

public final class LineSdkApiException extends Exception {
    private static final long serialVersionUID = 1L;

    private final LineSdkApiError error;
    private final int httpStatusCode;

    public LineSdkApiException(LineSdkApiError error) {
        super(error.name());
        this.error = error;
        this.httpStatusCode = -1;
    }

    public LineSdkApiException(LineSdkApiError error, String message) {
        super(error.name() + ": " + message);
        this.error = error;
        this.httpStatusCode = -1;
    }

    public LineSdkApiException(LineSdkApiError error, Throwable cause) {
        super(error.name(), cause);
        this.error = error;
        this.httpStatusCode = -1;
    }

    public LineSdkApiException(LineSdkApiError error, int httpStatusCode, LineSdkApiServerError serverError) {
        super(error.name() + ": httpStatusCode=" + httpStatusCode + ", serverError=[" + serverError + "]");
        this.error = error;
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * The API host refuses an access token that is no longer valid with 401 Unauthorized.
     */
    public boolean isAccessTokenExpired() {
        return error == LineSdkApiError.SERVER_ERROR && httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED;
    }
}
