/*
 * Stand-in for the maker's common image library's cache keys (not served by any registry): the
 * integer key that names a URL's cache file.
 */
package jp.quatenex.common.android.image;

public class CacheKeyHelper {

    /**
     * The same URL always gives the same key.
     */
    public static int getCacheKeyFromUrl(String url) {
        return url.hashCode();
    }
}
