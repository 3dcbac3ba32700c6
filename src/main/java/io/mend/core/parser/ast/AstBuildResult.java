package io.mend.core.parser.ast;

import io.mend.core.parser.mapping.MappingHandler;

/**
 * Interface for the class representing a successful creation of an AST for a file
 *
 * @param <T> - node type of AST
 */
public interface AstBuildResult<T> {

    /**
     * function to return the AST
     */
    T getNode();

    /**
     * function to return the mapping handler
     */
    MappingHandler<T> getMappingHandler();

}
