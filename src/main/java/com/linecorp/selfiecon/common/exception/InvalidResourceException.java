package com.linecorp.selfiecon.common.exception;

/**
 * A resource the data refers to (an image, a json) is missing or cannot be loaded.
 */
public class InvalidResourceException extends RuntimeException {

    public InvalidResourceException(String message) {
        super(message);
    }
}
