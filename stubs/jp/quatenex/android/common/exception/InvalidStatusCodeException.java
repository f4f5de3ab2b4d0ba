/*
 * Stand-in for the maker's common library's exception for an HTTP status code other than the one
 * expected (not served by any registry).
 */
package jp.quatenex.android.common.exception;

public class InvalidStatusCodeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The status code the server answered with, such as 304 or 404.
     */
    public final int actualCode;

    public InvalidStatusCodeException(String message, int actualCode) {
        super(message + " (status " + actualCode + ")");
        this.actualCode = actualCode;
    }
}
