/*
 * Stand-in for the maker's common library's exception for a server response that cannot be read
 * or used (not served by any registry).
 */
package jp.quatenex.android.common.exception;

public class InvalidResponseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidResponseException(Throwable cause) {
        super(cause);
    }
}
