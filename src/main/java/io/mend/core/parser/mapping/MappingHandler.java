package io.mend.core.parser.mapping;

/**
 * Interface handling the mapping between the original source code and the copy generated out of the abstract
 * syntax tree (AST) by the code model manager... as a consequence it converts AST-specific values into common
 * values independent of the AST or parser from which they come
 * @param <T> - node type of AST
 */
public interface MappingHandler<T> {

    /**
     * provides ArRange from AST-specific node object
     *
     * @param node - node of AST
     * @return range
     */
    ArRange getArRange(T node);

    /**
     * provides start position from AST-specific node object
     *
     * @param node - node of AST
     * @return position
     */
    ArPosition getStartPosition(T node);

    /**
     * provides end position from AST-specific node object
     *
     * @param node - node of AST
     * @return position
     */
    ArPosition getEndPosition(T node);

    /**
     * provides source code snippet from AST-specific node object
     *
     * @param node - node of AST
     * @return source code snippet
     */
    String getSourcesSnippet(T node);
}
