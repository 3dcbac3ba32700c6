package io.mend.core.parser.mapping;

/**
 * A placeholder mapping that has no position information at all: every lookup returns null.
 */
public class EmptyMappingHandler<T> implements MappingHandler<T>{

    //-----------------------------------------------------------------------------------------------------------------
    public EmptyMappingHandler() {
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * provides ArRange from AST-specific node object
     *
     * @param node   - node of AST
     * @return range
     */
    @Override
    public ArRange getArRange(T node) {
        // Callers must be prepared for a null range; RangeMappingHandler would throw on it.
        return null;
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * provides start position from AST-specific node object
     *
     * @param node   - node of AST
     * @return position
     */
    @Override
    public ArPosition getStartPosition(T node) {
        return null;
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * provides end position from AST-specific node object
     *
     * @param node   - node of AST
     * @return position
     */
    @Override
    public ArPosition getEndPosition(T node) {
        return null;
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * provides source code snippet from AST-specific node object
     *
     * @param node   - node of AST
     * @return source code snippet
     */
    @Override
    public String getSourcesSnippet(T node) {
        // Deliberately unusable, so any call fails loudly instead of returning an empty snippet.
        throw new RuntimeException("This function should not be used, DEBUG only");
    }
    //-----------------------------------------------------------------------------------------------------------------
}
