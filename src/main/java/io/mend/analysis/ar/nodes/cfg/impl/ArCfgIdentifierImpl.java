/*
 * Models a named identifier inside a control-flow graph, with a name interned through
 * StringCanonifier, a mutable scope and symbol-table kind, and a persistent-state flag fixed at
 * construction. Its main job is finding the single assignment relevant to this identifier. It
 * delegates that search to ArIdentifierImpl and memoizes the answer until
 * clearCachedUniqueRelevantAssignment is called.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.SymtabKind;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.proxy.ArCfgIdentifierProxy;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.util.Ptr;
import io.mend.core.util.StringCanonifier;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.Getter;

@Getter
public class ArCfgIdentifierImpl extends ArCfgNodeImpl implements ArIdentifier {

    private static final long serialVersionUID = 6327411485834403237L;

    private final String name;
    private ArType scopeOrNull;
    private boolean persistentState;

    private SymtabKind kindOrNull;

    /**
     * A null field means "not yet computed", while a Ptr holding null records a search that found
     * no assignment. Being transient, the cache is dropped on serialization and recomputed
     * afterwards.
     */
    private transient Ptr<ArAssignment> cachedUniqueRelevantAssignment;

    public ArCfgIdentifierImpl(final String name) {
        // A null name fails here with NullPointerException before canonification.
        this.name = StringCanonifier.get(Objects.requireNonNull(name));
        this.persistentState = false;
    }

    public ArCfgIdentifierImpl(final String name,
                               final ArRange arRange) {
        this(name);
        setArRange(arRange);
    }

    public ArCfgIdentifierImpl(final String name,
                               final ArRange arRange,
                               final boolean persistentState) {
        this(name, arRange);
        this.persistentState = persistentState;
    }

    @Override
    public SymtabKind getSymtabKindOrNull() {
        return kindOrNull;
    }

    @Override
    public void setSymtabKind(final SymtabKind kind) {
        // Once a kind is set, this setter cannot clear it back to null.
        this.kindOrNull = Objects.requireNonNull(kind);
    }

    @Override
    public <T, R> T accept(final ArVisitor<T, R> visitor,
                           final R data) {
        return visitor.visit(this, data);
    }

    @Override
    public boolean isPersistentState() {
        return persistentState;
    }

    @Override
    public void setScope(final ArType scope) {
        scopeOrNull = scope;
    }

    @Override
    public void resetScope(final ArType scope) {
        // With no scope yet, this behaves like setScope. Otherwise every same-named identifier
        // referenced by the current scope's statements is moved to the new scope, and this
        // object's own field changes only if it is among them.
        if (scopeOrNull == null) {
            scopeOrNull = scope;
        } else {
            scopeOrNull.getStatements().stream()
                    .flatMap(n -> n.getReferencedIdentifiers().stream())
                    .filter(id -> id.getName().equals(name))
                    .forEach(id -> id.setScope(scope));
        }
    }

    @Override
    public List<ArNode> getChildren() {
        // An identifier is a leaf node in the graph.
        return Collections.emptyList();
    }


    @Override
    public ArAssignment determineUniqueRelevantAssignmentOrNull() {
        // A cached null result is returned here too, so a failed search is not repeated.
        if (null != cachedUniqueRelevantAssignment) return cachedUniqueRelevantAssignment.get();

        final ArAssignment resultOrNull = determineUniqueRelevantAssignmentOrNull_noCache();
        this.cachedUniqueRelevantAssignment = new Ptr<>(resultOrNull);

        return resultOrNull;
    }

    @Override
    public void clearCachedUniqueRelevantAssignment() {
        this.cachedUniqueRelevantAssignment = null;
    }


    private ArAssignment determineUniqueRelevantAssignmentOrNull_noCache() {
        final ArNode stmt = getStatementOrNull();
        if (null == stmt) return null;

        // An explicit scope takes precedence, and the enclosing type is the fallback.
        ArType scope = getScopeOrNull();
        if (null == scope) scope = getContainingType();

        return ArIdentifierImpl.determineUniqueRelevantAssigningStmtOrNull(stmt, getName(), scope, getLanguage());
    }


    @Override
    public ArNodeProxy createProxy() {
        return new ArCfgIdentifierProxy(this);
    }

}
