package com.valsanor.github.scanner.utils.exceptions;

/**
 * A clone or git command that failed; retryRequired tells whether trying the request again may
 * help (false for a missing branch, commit or repository).
 */
public class CloneException extends Exception {
    private final boolean retryRequired;

    public CloneException(String message, boolean retryRequired) {
        super(message);
        this.retryRequired = retryRequired;
    }

    /**
     * Fixed at construction, and read by callers deciding whether to retry the request.
     */
    public boolean isRetryRequired() {
        return retryRequired;
    }
}
