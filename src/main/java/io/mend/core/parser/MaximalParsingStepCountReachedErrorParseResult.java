/*
 * Error result for parsing that hit its step limit, carrying only a message.
 */
package io.mend.core.parser;

public class MaximalParsingStepCountReachedErrorParseResult <T extends IAstNodeType> extends ErrorParseResult<T> {

    public MaximalParsingStepCountReachedErrorParseResult(String msg) {
        super(msg);
    }
}
