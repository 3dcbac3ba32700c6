/*
 * Describes an entity known only through its name, kind and symbol prefix; implementers supply
 * these three.
 */
package io.mend.core.externaltypeinfo;

import io.mend.core.util.PrefixedSymbolsUtils.SymbolPrefix;

/** Information about some not-directly-available entity */
public interface IExternalEntityInfo {
	String getName();
	String getKind();
	/**
	 * Stays null unless an implementation overrides it.
	 */
	default String getSymbol() { return null; }
	SymbolPrefix getSymbolPrefix();
	/**
	 * Builds the symbol part by passing the name to the entity's prefix; a null prefix here throws
	 * NullPointerException.
	 */
	default String getSymbolPart() { return getSymbolPrefix().fromName(getName()); }
}
