package io.mend.core.parser;

import java.util.function.Supplier;

/**
 * A (sub-)parser for a particular part of the input.
 * 
 * @param <T> type of parse result
 */
public abstract class ParserFragment<T extends IAstNodeType> {

    /**
     * A lazy supplier for the name of the role of the parser; its result is cached in {@link #cachedRoleOrNull}.
     */
    private final Supplier<String> roleFactory;
    /**
     * If the factory returns null, it is called again on every getRole.
     */
    private String cachedRoleOrNull;

    public ParserFragment(Supplier<String> roleFactory) {
        this.roleFactory = roleFactory;
    }

    public String getRole() {
        if (null == cachedRoleOrNull) {
            this.cachedRoleOrNull = this.roleFactory.get();
        }
        return this.cachedRoleOrNull;
    }

    @Override
    public String toString() {
        return getRole();
    }

    /**
     * Run this parser instance on the given text.
     *
     * @param pc context
     * @return result of the given parser
     */
    abstract IParseResult<T> exec(ParseContext<T> pc);
}
