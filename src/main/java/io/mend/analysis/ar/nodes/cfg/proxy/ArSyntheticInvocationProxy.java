/*
 * Read-only proxy for a synthetic invocation: each getter casts getArNodeImpl() to
 * ArSyntheticInvocationImpl. The target and container object are returned as proxies, and the
 * instance variable name is returned as the impl gives it.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArSyntheticInvocation;
import io.mend.analysis.ar.nodes.cfg.impl.ArInvocationImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArSyntheticInvocationImpl;
import io.mend.analysis.ar.nodes.type.ArType;

public class ArSyntheticInvocationProxy extends ArInvocationProxy implements ArSyntheticInvocation {

    private static final long serialVersionUID = -6895349910438566101L;

    /**
     * Any ArInvocationImpl is accepted here, yet every getter needs an ArSyntheticInvocationImpl,
     * so another invocation impl fails only when a getter is first called.
     */
    public ArSyntheticInvocationProxy(ArInvocationImpl impl) {
        super(impl);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public ArType getTarget() {
        ArSyntheticInvocationImpl node = (ArSyntheticInvocationImpl) getArNodeImpl();
        return ArProxyUtils.implToProxy(node.getTarget());
    }

    @Override
    public ArType getContainerObjectOrNull() {
        ArSyntheticInvocationImpl node = (ArSyntheticInvocationImpl) getArNodeImpl();
        return ArProxyUtils.implToProxy(node.getContainerObjectOrNull());
    }

    @Override
    public String getInstanceVarNameOrNull() {
        ArSyntheticInvocationImpl node = (ArSyntheticInvocationImpl) getArNodeImpl();
        return node.getInstanceVarNameOrNull();
    }
}
