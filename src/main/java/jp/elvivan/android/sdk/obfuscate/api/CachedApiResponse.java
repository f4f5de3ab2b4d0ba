/*
 * Holds one cached response object, of the caller's chosen type, in a public mutable field.
 */
package jp.elvivan.android.sdk.obfuscate.api;

public final class CachedApiResponse<RO> {
    public RO responseObject;
}
