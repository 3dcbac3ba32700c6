/*
 * Wraps an ArStringLiteralImpl as a String-valued literal proxy. It sends visitors to the
 * string-literal overload and reads the regex flag from the impl.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArStringLiteral;
import io.mend.analysis.ar.nodes.type.impl.ArStringLiteralImpl;

/**
 * @see ArStringLiteral
 */
public class ArStringLiteralProxy extends ArLiteralProxy<String> implements ArStringLiteral {

	private static final long serialVersionUID = 4801542751519281564L;

	public ArStringLiteralProxy(final ArStringLiteralImpl impl) {
		super(impl);
	}

	/**
	 * @see ArStringLiteral#accept(ArVisitor, Object)
	 */
	@Override
	public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
		return visitor.visit(this, data);
	}

	/**
	 * @see ArStringLiteral#isRegex()
	 */
	@Override
	public boolean isRegex() {
		final ArStringLiteralImpl impl = (ArStringLiteralImpl) this.getArNodeImpl();
		// Read from the impl on each call, since the proxy keeps no copy of the flag.
		return impl.isRegex();
	}
}
