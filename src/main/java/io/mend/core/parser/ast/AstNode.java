package io.mend.core.parser.ast;

import io.mend.core.util.DoNotObfuscate;

import java.util.List;

/**
 * Interface for a node in an abstract syntax tree (AST)
 */
@DoNotObfuscate
public interface AstNode <N extends AstNode<N>>{

    /**
     * function returning the parent of the node
     */
    N getParent();

    /**
     * function setting the parent
     */
    void setParent(N parent);

    /**
     * function returning the list of children
     */
    List<N> getChildren();

    /**
     * function returning the text assigned to the node
     */
    String getText();

    /**
     * function setting the text for the node
     */
    void setText(String text);

}
