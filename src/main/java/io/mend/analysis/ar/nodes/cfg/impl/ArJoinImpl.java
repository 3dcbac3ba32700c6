/*
 * A childless control-flow node linked to an optional parent type, whose source range it copies
 * when one is given. It has its own visitor overload, a proxy type and a short text form for
 * debugging output.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArJoin;
import io.mend.analysis.ar.nodes.cfg.proxy.ArJoinProxy;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.Collections;
import java.util.List;

public class ArJoinImpl extends ArCfgNodeImpl implements ArJoin
{
    private static final long serialVersionUID = 6496084191508451953L;

    public ArJoinImpl(final ArType parent)
    {
        setParent(parent);
        // Unlike the receiver node, a null parent is accepted, and the range is then left unset.
        if (parent != null) {
            setArRange(parent.getArRange());
        }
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
    public String toString()
    {
        int lineNo = ArUtils.mkStartLineNoOrMinus1(this);
        return "Join Node {id=" + getId() + (-1 == lineNo ? "" : (", l=" + lineNo)) + "}";
    }

    @Override
    public ArNodeProxy createProxy()
    {
        return new ArJoinProxy(this);
    }
}
