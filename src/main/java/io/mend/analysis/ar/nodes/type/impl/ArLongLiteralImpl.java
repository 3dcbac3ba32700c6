/*
 * Literal node for a Long value, adding only its visitor dispatch and proxy type to the shared
 * literal behaviour.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArLongLiteral;
import io.mend.analysis.ar.nodes.type.proxy.ArLongLiteralProxy;
import io.mend.core.parser.mapping.ArRange;

public class ArLongLiteralImpl extends ArLiteralImpl<Long> implements ArLongLiteral {

	private static final long serialVersionUID = 5737397801177622381L;

	public ArLongLiteralImpl(final Long value) {
		super(value);
	}

	public ArLongLiteralImpl(final Long value, final ArRange arRange) {
		// Chains to the value constructor so the value is stored before the range is applied.
		this(value);
		this.setArRange(arRange);
	}

	@Override
	public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
		// Dispatches to the visitor overload for long literals rather than the generic literal
		// one.
		return visitor.visit(this, data);
	}

	@Override
	public ArNodeProxy createProxy() {
		return new ArLongLiteralProxy(this);
	}
}
