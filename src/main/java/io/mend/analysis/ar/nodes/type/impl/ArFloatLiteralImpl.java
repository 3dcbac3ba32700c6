/*
 * Literal node for a Float value, adding only its visitor dispatch and proxy type to the shared
 * literal behaviour.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArFloatLiteral;
import io.mend.analysis.ar.nodes.type.proxy.ArFloatLiteralProxy;
import io.mend.core.parser.mapping.ArRange;

public class ArFloatLiteralImpl extends ArLiteralImpl<Float> implements ArFloatLiteral {

	private static final long serialVersionUID = 1261651341825258560L;

	public ArFloatLiteralImpl(final Float value) {
		super(value);
	}

	public ArFloatLiteralImpl(final Float value, final ArRange arRange) {
		// Chains to the value constructor so the value is stored before the range is applied.
		this(value);
		this.setArRange(arRange);
	}

	@Override
	public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
		// Dispatches to the visitor overload for float literals rather than the generic literal
		// one.
		return visitor.visit(this, data);
	}

	@Override
	public ArNodeProxy createProxy() {
		return new ArFloatLiteralProxy(this);
	}
}
