package com.soltavex.prioritize.common.exception;

/**
 * Thrown when the dependencies of a language cannot be analyzed; that language is then skipped.
 */
public class InvalidDependencyException extends Exception {
    /**
     * This is checked, so callers must handle it or declare it.
     */
    public InvalidDependencyException(String message) {
        super(message);
    }
}
