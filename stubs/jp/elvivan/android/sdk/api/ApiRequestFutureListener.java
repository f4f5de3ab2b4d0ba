/*
 * Stand-in for the messenger SDK's API call listener (the SDK is bundled with the app and served by
 * no registry). It is called once on the main thread when the call is done.
 */
package jp.elvivan.android.sdk.api;

public interface ApiRequestFutureListener<RO> {
    void requestComplete(ApiRequestFuture<RO> future);
}
