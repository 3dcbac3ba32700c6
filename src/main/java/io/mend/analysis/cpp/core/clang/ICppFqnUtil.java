/*
 * Contract that maps a Clang AST node to an FQN string, or to null.
 */
package io.mend.analysis.cpp.core.clang;

public interface ICppFqnUtil {
    String mkFqnOrNull(ClangAstNode node);
}
