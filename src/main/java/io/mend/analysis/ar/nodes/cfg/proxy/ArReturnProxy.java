/*
 * Proxy for a return node whose expression and yield flag live only in the ArReturnImpl reached
 * through getArNodeImpl(). Reads wrap the impl's expression as a proxy, and writes change the impl
 * before notifying ArFileCache.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArReturn;
import io.mend.analysis.ar.nodes.cfg.impl.ArReturnImpl;
import io.mend.analysis.utils.cache.ArFileCache;

public class ArReturnProxy extends ArCfgNodeProxy implements ArReturn {

    private static final long serialVersionUID = 8364216069813139493L;

    public ArReturnProxy(ArNodeImpl impl) {
        super(impl);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public ArNode getExpression() {
        ArReturnImpl node = (ArReturnImpl) getArNodeImpl();
        return ArProxyUtils.implToProxy(node.getExpression());
    }

    @Override
    public boolean isYield() {
        ArReturnImpl node = (ArReturnImpl) getArNodeImpl();
        return node.isYield();
    }

    @Override
    public void setExpression(ArNode expression) {
        assert expression instanceof ArNodeProxy;

        ArReturnImpl node = (ArReturnImpl) getArNodeImpl();
        // The impl stores the unwrapped expression, and that same impl node is handed to the
        // cache; a null expression is passed through unchanged.
        expression = expression != null ? expression.getArNodeImpl() : null;
        node.setExpression(expression);
        ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), expression);
    }

    @Override
    public void setYield(boolean yield) {
        ArReturnImpl node = (ArReturnImpl) getArNodeImpl();
        node.setYield(yield);
        // No node is added here, so update is given only the file, unlike the updateNodes call
        // used when a node changes.
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }
}
