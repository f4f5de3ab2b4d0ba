/*
 * Stand-in for the maker's common library's string helpers (not served by any registry): the
 * null-tolerant empty and blank checks.
 */
package jp.quatenex.android.commons.lang;

public class StringUtils {

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * True for null, for "" and for text made only of whitespace, such as "  ".
     */
    public static boolean isBlank(CharSequence str) {
        if (isEmpty(str)) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence str) {
        return !isBlank(str);
    }
}
