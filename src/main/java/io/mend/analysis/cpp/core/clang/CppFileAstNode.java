/*
 * Root node of a Clang JSON AST, read by Jackson ignoring unknown fields, carrying its file name.
 */
package io.mend.analysis.cpp.core.clang;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.mend.core.util.DoNotObfuscate;

import org.jetbrains.annotations.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class CppFileAstNode extends CppAstNode {

	public @Nullable String filename;
	
}
