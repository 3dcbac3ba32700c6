/*
 * Wraps an ArNoneLiteralImpl as a literal proxy and sends visitors to the none-literal overload.
 * Its value type is spelled out in full because a bare Void would mean java.lang.Void.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArNoneLiteral;
import io.mend.analysis.ar.nodes.type.impl.ArNoneLiteralImpl;

/**
 * @see ArNoneLiteral
 */
public class ArNoneLiteralProxy extends ArLiteralProxy<io.mend.analysis.ar.nodes.type.impl.Void> implements ArNoneLiteral {

	private static final long serialVersionUID = -3933525467307881895L;

	public ArNoneLiteralProxy(final ArNoneLiteralImpl impl) {
		super(impl);
	}

	/**
	 * @see ArNoneLiteral#accept(ArVisitor, Object)
	 */
	@Override
	public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
		return visitor.visit(this, data);
	}
}
