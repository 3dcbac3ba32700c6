/*
 * Proxy for a no-op control-flow node; it adds only visitor dispatch and keeps its ArNoopImpl
 * through the superclass.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArNoop;
import io.mend.analysis.ar.nodes.cfg.impl.ArNoopImpl;

public class ArNoopProxy extends ArCfgNodeProxy implements ArNoop {

    public ArNoopProxy(ArNoopImpl impl) {
        super(impl);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }
}
