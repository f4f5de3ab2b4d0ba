/*
 * Declares a cache that checks each request and returns its stored, typed response.
 */
package jp.elvivan.android.sdk.obfuscate.api;

public interface ApiResponseCache {
    boolean isEnabledRequest(ApiRequest request);

    <RO> CachedApiResponse<RO> getCachedResponse(ApiRequest request);
}
