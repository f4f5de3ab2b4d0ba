/*
 * Stand-in for the messenger SDK's API call future (the SDK is bundled with the app and served by
 * no registry): the state of one call and, once it is done, its answer or the cause of its failure.
 */
package jp.elvivan.android.sdk.api;

public interface ApiRequestFuture<RO> {

    public enum FutureStatus {
        PROCESSING,
        SUCCESS,
        FAILED,
        CANCELED
    }

    FutureStatus getStatus();

    /** The answer of a successful call, else null. */
    RO getResponseObject();

    /** What made the call fail, else null. */
    Throwable getCause();
}
