package io.mend.core.parser;

/**
 * The result of a parser that did not match, with the reason.
 */
public class ErrorParseResult<T extends IAstNodeType> implements IParseResult<T> {

    /**
     * The reason the parser did not match, kept exactly as given.
     */
    private final String msg;

    public ErrorParseResult(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + msg;
    }
}
