/*
 * Traversal base for C++ AST nodes that skips any node whose getType returns null.
 */
package io.mend.analysis.cpp.core;

import io.mend.core.parser.ast.AbstractAstTraversal;

public abstract class CppAbstractAstTraversal<N extends ICppAstNode<N>> extends AbstractAstTraversal<N> {
    @Override
    protected boolean accept(final N n) {
        return null != n.getType();
    }
}
