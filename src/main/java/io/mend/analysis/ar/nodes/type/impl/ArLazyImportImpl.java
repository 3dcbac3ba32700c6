/*
 * Represents an import whose target type is resolved later, holding the import node and the
 * analysis state at its entry. Identity is the imported file path: equals and hashCode compare
 * canonical paths, and imports with no known path are all equal to each other. The identifiers of
 * a second-style import are computed once from the import node and kept in a pointer cache, where
 * a pointer holding null marks a first-style import.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.type.ArLazyImport;
import io.mend.analysis.ar.nodes.type.proxy.ArLazyImportProxy;
import io.mend.analysis.imports.ImportUtils;
import io.mend.core.file.SystemUtils;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.util.Ptr;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import lombok.Getter;

public class ArLazyImportImpl extends ArTypeImpl implements ArLazyImport {

    private static final long serialVersionUID = -7725716217740725260L;

    @Getter
    private final ArImport importNode;
    @Getter
    private final AnalysisState<TypeAnalysisValue> stateAtEntry;
    /**
     * Path of the imported file, if known
     */
    private final String pathOrNull;

    @Getter
    private Ptr<TreeSet<ImportUtils.IdentifierWithImportedName>> identifiersFor2ndStyleCache;

    public ArLazyImportImpl(final ArImport importNode,
                            final AnalysisState<TypeAnalysisValue> stateAtEntry) {
        this.importNode = importNode;
        this.stateAtEntry = stateAtEntry;
        this.pathOrNull = null != importNode.getImportedFilepathOrNull() ? importNode.getImportedFilepathOrNull() : null;
        // Lazy imports have no own source location, so all positions are head positions.
        this.setArRange(ArRange.head());
        this.setStartFullExpressionPosition(ArPosition.head());
        this.setEndFullExpressionPosition(ArPosition.head());
    }

    @Override
    public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
        return visitor.visit(this, data);
    }

    @Override
    public Path getPathOrNull() {
        return pathOrNull == null ? null : Path.of(pathOrNull);
    }

    @Override
    public String getName() {
        // The label depends only on whether the identifier cache field has been set, so it can
        // change after getIdentifiersFor2ndStyleOrNullFor1stStyle is first called.
        final var style = null == getIdentifiersFor2ndStyleCache() ? "1st" : "2nd";
        return "lazy(" + style + "): " + this.getImportNode().toCode();
    }

    @Override
    public String getFilepathOrNull() {
        return "LazyArType type";
    }

    @Override
    public String toString() {
        return toCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final var that = (ArLazyImport) o;
        // With both paths known, paths that differ in spelling but canonicalise to the same file
        // compare equal.
        if (null != this.pathOrNull && null != that.getPathOrNull()) {
            return SystemUtils.getCanonicalPath(pathOrNull).equals(SystemUtils.getCanonicalPath(that.getPathOrNull()));
        } else {
            // Otherwise equal only when both paths are missing; a known path never equals a
            // missing one.
            return (null == this.pathOrNull) == (null == that.getPathOrNull());
        }
    }

    @Override
    public int hashCode() {
        // Hashes the canonical path, matching the comparison done in equals.
        return Objects.hash(null == pathOrNull ? null : SystemUtils.getCanonicalPath(pathOrNull));
    }

    @Override
    public String toCode() {
        final var style = null == getIdentifiersFor2ndStyleCache() ? "1st" : "2nd";
        return "Lazy(" + style + "): " + pathOrNull;
    }

    @Override
    public ArNodeProxy createProxy() {
        return new ArLazyImportProxy(this);
    }

    @Override
    public Set<ImportUtils.IdentifierWithImportedName> getIdentifiersFor2ndStyleOrNullFor1stStyle() {
        if (null == this.identifiersFor2ndStyleCache) {
            // The pointer is stored before the lookup so that a null result is also remembered and
            // the import node is parsed at most once.
            this.identifiersFor2ndStyleCache = new Ptr<>(null);
            final var importNode = this.getImportNode();
            final var identifiers = ImportUtils.getImportIdentifiersOrNull(importNode);
            if (identifiers != null) {
                // Copying into a TreeSet gives sorted, duplicate-free identifiers according to the
                // element ordering.
                final var identifiersSet = new TreeSet<>(identifiers);
                this.identifiersFor2ndStyleCache.set(identifiersSet);
            }
        }
        return this.identifiersFor2ndStyleCache.get();
    }

}
