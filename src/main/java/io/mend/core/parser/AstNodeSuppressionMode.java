package io.mend.core.parser;

/**
 * How to handle hidden AST nodes
 */
public enum AstNodeSuppressionMode {
    /**
     * The AST node is not suppressed. This is default and works for arbitrary AST instances.
     */
    NONE,
    /**
     * The AST node {@link AstNode} is suppressed, but its children must be preserved.
     */
    SELF,
    /**
     * The AST node {@link AstNode} is suppressed with all its children. 
     */
    SELF_AND_CHILDREN
}
