/*
 * Specializes the method proxy for an ArStartupHelperMethodImpl. All ArMethod calls are inherited
 * from ArMethodProxy, and this class adds its own visitor overload and read access to the real
 * type.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArStartupHelperMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArStartupHelperMethodImpl;

/**
 * @see ArStartupHelperMethod
 */
public class ArStartupHelperMethodProxy extends ArMethodProxy implements ArStartupHelperMethod {

	private static final long serialVersionUID = -2414283366473963791L;

	public ArStartupHelperMethodProxy(final ArStartupHelperMethodImpl impl) {
		super(impl);
	}

	/**
	 * @see ArStartupHelperMethod#accept(ArVisitor, Object)
	 */
	@Override
	public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
		// Overridden so visit is resolved for this subclass's static type rather than for
		// ArMethodProxy's.
		return visitor.visit(this, data);
	}

	/**
	 * @see ArStartupHelperMethod#getRealType()
	 */
	@Override
	public ArType getRealType() {
		final ArStartupHelperMethodImpl node = (ArStartupHelperMethodImpl) this.getArNodeImpl();
		return node.getRealType();
	}
}
