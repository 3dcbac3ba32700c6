/*
 * Root AST node: a TreesitterAstNode that also carries the parsed source file's path.
 */
package io.mend.analysis.cpp.core.treesitter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.mend.core.util.DoNotObfuscate;

@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class FileTreesitterAstNode extends TreesitterAstNode {
  public String filename;
}
