/*
 * Proxy for an unpack-argument node that holds a single expression in its ArUnpackArgumentImpl.
 * getExpression wraps that expression as a proxy. setExpression stores the unwrapped impl and then
 * reports it to ArFileCache along with the node's file.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArUnpackArgument;
import io.mend.analysis.ar.nodes.cfg.impl.ArUnpackArgumentImpl;
import io.mend.analysis.utils.cache.ArFileCache;

public class ArUnpackArgumentProxy extends ArCfgNodeProxy implements ArUnpackArgument {

    private static final long serialVersionUID = 325173948406498198L;

    public ArUnpackArgumentProxy(ArNodeImpl impl) {
        super(impl);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public ArNode getExpression() {
        ArUnpackArgumentImpl node = (ArUnpackArgumentImpl) getArNodeImpl();
        return ArProxyUtils.implToProxy(node.getExpression());
    }

    @Override
    public void setExpression(ArNode expression) {
        assert expression instanceof ArNodeProxy;

        ArUnpackArgumentImpl node = (ArUnpackArgumentImpl) getArNodeImpl();
        // The impl therefore receives an impl node, never the proxy, and the cache is told about
        // that same node; a null expression passes through as null.
        expression = expression != null ? expression.getArNodeImpl() : null;
        node.setExpression(expression);
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), expression);
    }
}
