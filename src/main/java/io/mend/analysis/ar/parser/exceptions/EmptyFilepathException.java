/*
 * Unchecked exception carrying only a message, reported for an empty file path.
 */
package io.mend.analysis.ar.parser.exceptions;

public class EmptyFilepathException extends RuntimeException {
    public EmptyFilepathException(final String message) {
        super(message);
    }
}
