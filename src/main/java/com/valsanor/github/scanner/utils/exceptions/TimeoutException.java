package com.valsanor.github.scanner.utils.exceptions;

/**
 * A scan request whose handling took longer than allowed.
 */
public class TimeoutException extends Exception {

    /**
     * A checked exception of its own, not java.util.concurrent.TimeoutException.
     */
    public TimeoutException(String message) {
        super(message);
    }
}
