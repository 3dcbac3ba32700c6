/*
 * Wraps an ArModuleExportsTypeImpl on top of ArEmptyTypeProxy. It adds a visitor entry point for
 * this node kind and access to the node's file.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArModuleExportsType;
import io.mend.analysis.ar.nodes.type.impl.ArModuleExportsTypeImpl;

/**
 * @see ArModuleExportsType
 */
public class ArModuleExportsTypeProxy extends ArEmptyTypeProxy implements ArModuleExportsType {

	private static final long serialVersionUID = 4737235429535928024L;

	public ArModuleExportsTypeProxy(ArModuleExportsTypeImpl impl) {
		super(impl);
	}

	@Override
	public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
		return visitor.visit(this, data);
	}
	
	/**
	 * @see ArModuleExportsType#getFile()
	 */
	@Override
	public ArFile getFile() {
		final ArModuleExportsTypeImpl node = (ArModuleExportsTypeImpl) this.getArNodeImpl();
		// The impl's file is passed through ArProxyUtils.implToProxy before it is returned, so
		// callers get it in proxy form rather than as the impl object.
		return ArProxyUtils.implToProxy(node.getFile());
	}
}
