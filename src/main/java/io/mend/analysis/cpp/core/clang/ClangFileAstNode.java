/*
 * Clang AST node variant adding a filename string, bound by Jackson with unknown properties
 * ignored.
 */
package io.mend.analysis.cpp.core.clang;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.mend.core.util.DoNotObfuscate;

@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class ClangFileAstNode extends ClangAstNode {
    public String filename;
}
