/*
 * A childless control-flow node tied to a parent type, from which it takes its source range. It
 * dispatches to its own visitor overload and proxy type.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArImportAllReceiver;
import io.mend.analysis.ar.nodes.cfg.proxy.ArImportAllReceiverProxy;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.Collections;
import java.util.List;

public class ArImportAllReceiverImpl extends ArCfgNodeImpl implements ArImportAllReceiver
{
    private static final long serialVersionUID = -3259897109701140150L;

    /**
     * The parent must be non-null, because its range is read immediately.
     */
    public ArImportAllReceiverImpl(final ArType parent)
    {
        setParent(parent);
        setArRange(parent.getArRange());
    }

    @Override
    public <T, R> T accept(final ArVisitor<T, R> visitor, final R data)
    {
        return visitor.visit(this, data);
    }

    @Override
    public List<ArNode> getChildren()
    {
        return Collections.emptyList();
    }

    @Override
    public ArNodeProxy createProxy()
    {
        return new ArImportAllReceiverProxy(this);
    }
}
