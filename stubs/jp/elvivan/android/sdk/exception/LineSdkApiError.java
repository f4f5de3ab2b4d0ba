/*
 * Stand-in for the messenger SDK's API error kinds (the SDK is bundled with the app and served by
 * no registry).
 */
package jp.elvivan.android.sdk.exception;

public enum LineSdkApiError {
    /** The API host answered with a status other than 200. */
    SERVER_ERROR,
    /** The answer could not be read as the expected JSON. */
    ILLEGAL_RESPONSE,
    /** The call needs an access token and none is cached (nobody is signed in). */
    NOT_FOUND_ACCESS_TOKEN
}
