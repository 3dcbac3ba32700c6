/*
 * Supplies the mangled name for an AST id, or null when unknown.
 */
package io.mend.analysis.cpp.core.clang;

import org.jetbrains.annotations.Nullable;

public interface IMangledNameForDeclIdProvider {

	@Nullable String getMangledNameForAstIdOrNull(long astId);
	
}
