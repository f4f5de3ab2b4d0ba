package com.linecorp.selfiecon.common.exception;

/**
 * Carries a Throwable that is neither an Exception nor an OutOfMemoryError where only an Exception
 * can be passed on.
 */
public class ThrowableException extends Exception {

    public ThrowableException(Throwable throwable) {
        super(throwable);
    }
}
