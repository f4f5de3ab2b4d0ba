/*
 * Stand-in for the messenger SDK's server error (the SDK is bundled with the app and served by no
 * registry): the status code and message of an error answer's JSON body.
 */
package jp.elvivan.android.sdk.exception;

public final class LineSdkApiServerError {
    public final int statusCode;
    public final String statusMessage;

    public LineSdkApiServerError(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    @Override
    public String toString() {
        return "statusCode=" + statusCode + ", statusMessage=" + statusMessage;
    }
}
