package com.linecorp.selfiecon.common.exception;

/**
 * Thrown out of background work that was cancelled, so that it stops where it is.
 */
public class CancelledException extends RuntimeException {

    public CancelledException() {
        super("cancelled");
    }
}
