/*
 * Adds nothing to ArTypeWrapperProxy. It only limits construction to an ArTypeInstanceImpl, which
 * it hands up unchanged.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.type.impl.ArTypeInstanceImpl;

public class ArTypeInstanceProxy extends ArTypeWrapperProxy {

	private static final long serialVersionUID = 3346430659040259879L;

	public ArTypeInstanceProxy(final ArTypeInstanceImpl impl) {
		super(impl);
	}
}
