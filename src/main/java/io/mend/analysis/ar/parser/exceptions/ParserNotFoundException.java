/*
 * Unchecked exception carrying only a message, reported when no parser is found.
 */
package io.mend.analysis.ar.parser.exceptions;

public class ParserNotFoundException extends RuntimeException {
    public ParserNotFoundException(final String message) {
        super(message);
    }
}
