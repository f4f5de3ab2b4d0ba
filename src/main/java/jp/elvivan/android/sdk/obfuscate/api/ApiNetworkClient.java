/*
 * Contract for sending an ApiRequest and completing its future with the outcome.
 */
package jp.elvivan.android.sdk.obfuscate.api;

public interface ApiNetworkClient {

    public <RO> void request(ApiRequest request, ApiRequestFutureImpl<RO> future);
}
