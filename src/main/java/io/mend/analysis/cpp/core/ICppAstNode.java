/*
 * C++ AST node contract adding a type string, which traversals use to filter nodes.
 */
package io.mend.analysis.cpp.core;

import io.mend.core.parser.ast.AstNode;
import io.mend.core.util.DoNotObfuscate;

@DoNotObfuscate
public interface ICppAstNode<N extends ICppAstNode<N>> extends AstNode<N> {
    String getType();
}
