/*
 * Proxy for a type identifier that stores nothing itself; name and path are read from the
 * ArTypeIdentifierImpl on every call, so they follow any change made to that impl.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArTypeIdentifier;
import io.mend.analysis.ar.nodes.cfg.impl.ArTypeIdentifierImpl;

public class ArTypeIdentifierProxy extends ArCfgNodeProxy implements ArTypeIdentifier {

    private static final long serialVersionUID = -1938690000439057021L;

    /**
     * Any ArNodeImpl is accepted, but both getters require an ArTypeIdentifierImpl.
     */
    public ArTypeIdentifierProxy(ArNodeImpl impl) {
        super(impl);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public String getName() {
        ArTypeIdentifierImpl node = (ArTypeIdentifierImpl) getArNodeImpl();
        return node.getName();
    }

    @Override
    public String getPath() {
        ArTypeIdentifierImpl node = (ArTypeIdentifierImpl) getArNodeImpl();
        return node.getPath();
    }
}
