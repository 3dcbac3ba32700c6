/*
 * Unchecked exception carrying only a message, reported for internal failures.
 */
package io.mend.analysis.ar.parser.exceptions;

public class InternalRuntimeException extends RuntimeException {
    public InternalRuntimeException(final String message) {
        super(message);
    }
}
