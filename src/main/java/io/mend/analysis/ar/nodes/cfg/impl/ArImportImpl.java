/*
 * An import node that keeps the imported name and the raw path it was given. The path is returned
 * in canonical form each time it is read. A flag reports whether file-level code should be forced
 * when the import is activated. The identifier that receives the import's result, inherited from
 * ArInvocationImpl, is its only possible child.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import com.google.common.base.Strings;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.proxy.ArImportProxy;
import io.mend.core.file.SystemUtils;
import io.mend.core.parser.mapping.ArRange;

import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

public class ArImportImpl extends ArInvocationImpl implements ArImport
{
    private static final long serialVersionUID = -2632043627496227780L;

    @Getter
    private final String name;

    /**
     * Read through forceFileLevelCodeOnActivation as well as its generated getter.
     */
    @Getter
    @Setter
    private boolean forceFileLevelCodeWhenActive;

    /**
     * Stored exactly as passed and canonicalized only on each read, so it may be null or empty.
     */
    private final String filepathOrNull;


    public ArImportImpl(final String name, final String importedFilePathOrNull)
    {
        this.name = Objects.requireNonNull(name);
        this.filepathOrNull = importedFilePathOrNull;
    }

    public ArImportImpl(final String name, final String importedFilePathOrNull, final ArRange arRange)
    {
        this(name, importedFilePathOrNull);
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
        return null != identifierForResultOrNull ? List.of(identifierForResultOrNull) : List.of();
    }

    /**
     * Returns the canonical path
     */
    @Override
    public String getImportedFilepathOrNull()
    {
        // A null or empty path is returned unchanged rather than passed to
        // SystemUtils.getCanonicalPath.
        if (!Strings.isNullOrEmpty(filepathOrNull)) {
            return SystemUtils.getCanonicalPath(filepathOrNull);
        }
        return filepathOrNull;
    }

    @Override
    public boolean forceFileLevelCodeOnActivation()
    {
        return forceFileLevelCodeWhenActive;
    }

    @Override
    public ArNodeProxy createProxy()
    {
        return new ArImportProxy(this);
    }
}
