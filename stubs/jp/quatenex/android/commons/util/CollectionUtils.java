/*
 * Stand-in for the maker's common library's collection helpers (not served by any registry).
 */
package jp.quatenex.android.commons.util;

import java.util.Collection;

public class CollectionUtils {

    /**
     * True for null and for a collection with no elements.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
