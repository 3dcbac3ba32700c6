/*
 * Wraps an ArLongLiteralImpl as a Long-valued literal proxy. The literal behaviour comes from
 * ArLiteralProxy, and this class only sends visitors to the long-literal overload.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArLongLiteral;
import io.mend.analysis.ar.nodes.type.impl.ArLongLiteralImpl;

/**
 * @see ArLongLiteral
 */
public class ArLongLiteralProxy extends ArLiteralProxy<Long> implements ArLongLiteral {

	private static final long serialVersionUID = -7402609634396737857L;

	public ArLongLiteralProxy(final ArLongLiteralImpl impl) {
		super(impl);
	}

	/**
	 * @see ArLongLiteral#accept(ArVisitor, Object) 
	 */
	@Override
	public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
		return visitor.visit(this, data);
	}
}
