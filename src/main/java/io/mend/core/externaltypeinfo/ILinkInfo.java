/*
 * Describes a link entity with kind fixed to "link" and prefix fixed to LINK, so implementers
 * supply only the name and target FQN.
 */
package io.mend.core.externaltypeinfo;

import io.mend.core.util.PrefixedSymbolsUtils.SymbolPrefix;

public interface ILinkInfo extends IExternalEntityInfo {
	String getTargetFqn();

	@Override
	default String getKind() { return "link"; }

	@Override
	default SymbolPrefix getSymbolPrefix() { return SymbolPrefix.LINK; }
}
