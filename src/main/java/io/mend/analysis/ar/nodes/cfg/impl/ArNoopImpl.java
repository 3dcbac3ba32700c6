/*
 * A control-flow node that does nothing: it has no children, dispatches itself to a visitor and
 * builds its own proxy type.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArNoop;
import io.mend.analysis.ar.nodes.cfg.proxy.ArNoopProxy;

import java.util.List;

public class ArNoopImpl extends ArCfgNodeImpl implements ArNoop {

    @Override
    public List<ArNode> getChildren() {
        // Always empty, so traversals stop here.
        return List.of();
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public ArNodeProxy createProxy() {
        return new ArNoopProxy(this);
    }

}
