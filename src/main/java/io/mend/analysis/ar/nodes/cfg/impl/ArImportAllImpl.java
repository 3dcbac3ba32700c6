/*
 * A node for an import of everything from a module. It reuses ArImportImpl's name and path
 * handling and adds its own constructors, visitor dispatch and proxy type. Its only possible child
 * is the identifier that receives the import's result.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArImportAll;
import io.mend.analysis.ar.nodes.cfg.proxy.ArImportAllProxy;
import io.mend.core.parser.mapping.ArRange;

import java.util.List;

public class ArImportAllImpl extends ArImportImpl implements ArImportAll
{
    private static final long serialVersionUID = 2817290453368493870L;

    public ArImportAllImpl(final String name, final String filepath)
    {
        super(name, filepath);
    }

    public ArImportAllImpl(final String name, final String filepath, final ArRange arRange)
    {
        this(name, filepath);
        setArRange(arRange);
    }

    @Override
    public <T, R> T accept(final ArVisitor<T, R> visitor, final R data)
    {
        return visitor.visit(this, data);
    }

    @Override
    public List<ArNode> getChildren()
    {
        // List.of rejects null, so an import with no result identifier reports no children.
        return null != identifierForResultOrNull ? List.of(identifierForResultOrNull) : List.of();
    }

    @Override
    public ArNodeProxy createProxy()
    {
        return new ArImportAllProxy(this);
    }
}
