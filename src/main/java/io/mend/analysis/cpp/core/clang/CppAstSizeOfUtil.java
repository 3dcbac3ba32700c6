package io.mend.analysis.cpp.core.clang;

/**
 * Auxiliary class for dealing with the size of C and C++ objects.
 */
public class CppAstSizeOfUtil {

  /**
   * Determines the size of an object of an AST-mentioned type.
   *
   * @param typeFqn fully qualified type name.
   * @param typeDeclAstNode the AST node of the declaration.
   * @return the size of the type, or -1 if it cannot be determined; currently always -1.
   */
  public int mkSizeForTypeFqnOrMinus1(String typeFqn, CppAstNode typeDeclAstNode) {
    // Callers must handle -1.
    return -1;
  }
}
