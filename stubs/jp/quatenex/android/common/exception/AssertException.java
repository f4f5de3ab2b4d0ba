/*
 * Stand-in for the maker's common library's assertion failure (not served by any registry): the
 * checks throw it when a condition the code relies on does not hold.
 */
package jp.quatenex.android.common.exception;

public class AssertException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AssertException(String message) {
        super(message);
    }

    public static void assertNotNull(Object object) {
        if (object == null) {
            throw new AssertException("expected a non-null value");
        }
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertException("expected a true condition");
        }
    }
}
