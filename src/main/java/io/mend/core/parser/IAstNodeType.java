/*
 * Type tag for AST nodes, reporting how such nodes are suppressed.
 */
package io.mend.core.parser;

public interface IAstNodeType {

    AstNodeSuppressionMode getAstNodeSuppressionMode();
}
