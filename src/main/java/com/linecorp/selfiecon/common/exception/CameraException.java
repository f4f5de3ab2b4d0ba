package com.linecorp.selfiecon.common.exception;

/**
 * The camera or its parameters are not usable (yet).
 */
public class CameraException extends RuntimeException {

    public CameraException(String message) {
        super(message);
    }
}
