/*
 * A node that brings a target node into the current state. Two fixed flags limit the import to
 * static members or to classes. The target can be replaced later and is the node's only child
 * while it is non-null. The source range is copied from the target at construction.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArImportIntoState;
import io.mend.analysis.ar.nodes.cfg.proxy.ArImportIntoStateProxy;

import java.util.List;

import lombok.Getter;

public class ArImportIntoStateImpl extends ArCfgNodeImpl implements ArImportIntoState
{
    private static final long serialVersionUID = -7129686976123957064L;

    @Getter
    private ArNode beingImported;

    @Getter
    private final boolean forStaticMembersOnly;

    @Getter
    private final boolean forClassesOnly;

    public ArImportIntoStateImpl(
        final ArNode beingImported,
        final boolean forStaticMembersOnly,
        final boolean forClassesOnly
    )
    {
        this.beingImported = beingImported;
        this.forStaticMembersOnly = forStaticMembersOnly;
        this.forClassesOnly = forClassesOnly;
        // The target given to the constructor must be non-null, since its range is read here,
        // although the setter allows null later.
        setArRange(beingImported.getArRange());
    }

    @Override
    public void setBeingImported(ArNode beingImported)
    {
        // This check runs only when assertions are enabled; otherwise any ArNode is accepted.
        assert (beingImported == null) || (beingImported instanceof ArNodeImpl);

        this.beingImported = beingImported;
    }

    @Override
    public <T, R> T accept(final ArVisitor<T, R> visitor, final R data)
    {
        return visitor.visit(this, data);
    }

    @Override
    public List<ArNode> getChildren()
    {
        // List.of throws on null, so an empty list is returned if beingImported was set to null.
        return (beingImported == null) ? List.of() : List.of(beingImported);
    }

    @Override
    public ArNodeProxy createProxy()
    {
        return new ArImportIntoStateProxy(this);
    }
}
