/*
 * Read-only proxy for a test node in the control-flow graph. The tested identifier and the nodes
 * for the true and false outcomes are read from the ArTestImpl on each call. They are returned as
 * proxies, so callers never receive impl nodes.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.cfg.impl.ArTestImpl;

public class ArTestProxy extends ArCfgNodeProxy implements ArTest {

    private static final long serialVersionUID = 8556257672106100007L;

    /**
     * Each getter casts the impl to ArTestImpl, so the node given here must be one.
     */
    public ArTestProxy(ArNodeImpl impl) {
        super(impl);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public ArIdentifier getTestingIdentifier() {
        ArTestImpl node = (ArTestImpl) getArNodeImpl();
        return ArProxyUtils.implToProxy(node.getTestingIdentifier());
    }

    @Override
    public ArNode getOnTrueNode() {
        ArTestImpl node = (ArTestImpl) getArNodeImpl();
        return ArProxyUtils.implToProxy(node.getOnTrueNode());
    }

    @Override
    public ArNode getOnFalseNode() {
        ArTestImpl node = (ArTestImpl) getArNodeImpl();
        return ArProxyUtils.implToProxy(node.getOnFalseNode());
    }
}
