package com.linecorp.selfiecon.common.exception;

/**
 * Carries an OutOfMemoryError where only an Exception can be passed on.
 */
public class OutOfMemoryException extends Exception {

    public OutOfMemoryException(OutOfMemoryError error) {
        super(error);
    }
}
