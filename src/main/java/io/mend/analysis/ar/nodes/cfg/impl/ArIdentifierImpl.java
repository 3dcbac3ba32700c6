/*
 * An identifier node in the control-flow graph, holding a name, an optional scope type, a
 * persistence flag and an optional symbol-table kind. Its main job is to find the one assignment
 * that supplies the identifier's value. It first searches backwards from the predecessors of its
 * containing statement. When the static-constant option is enabled, it then searches an enclosing
 * class's exit node and, for final fields, that class's constructors. The answer is memoized,
 * including a null answer, until clearCachedUniqueRelevantAssignment drops it.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVariableDeclaration;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.Flags;
import io.mend.analysis.ar.nodes.SymtabKind;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.proxy.ArIdentifierProxy;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.utils.Configuration;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.util.Pair;
import io.mend.core.util.Ptr;
import io.mend.core.util.StringCanonifier;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.Getter;

public class ArIdentifierImpl extends ArCfgNodeImpl implements ArIdentifier
{
    private static final long serialVersionUID = 6327411485834403237L;

    @Getter
    private final String name;

    @Getter
    private ArType scopeOrNull;

    @Getter
    private boolean persistentState;

    @Getter
    private SymtabKind kindOrNull;

    /**
     * A null field means the result has not been computed yet, while a Ptr holding null means it
     * was computed and no assignment was found. Being transient, the field is not serialized, so a
     * deserialized node computes the result again.
     */
    @Getter
    private transient Ptr<ArAssignment> cachedUniqueRelevantAssignment;

    public ArIdentifierImpl(final String name)
    {
        // A null name throws NullPointerException before StringCanonifier is called.
        this.name = StringCanonifier.get(Objects.requireNonNull(name));
        persistentState = false;
    }

    public ArIdentifierImpl(final String name, final ArRange arRange)
    {
        this(name);
        setArRange(arRange);
    }

    public ArIdentifierImpl(final String name, final ArRange arRange, final boolean persistentState)
    {
        this(name, arRange);
        this.persistentState = persistentState;
    }

    public ArIdentifierImpl(
        final String name,
        final ArRange arRange,
        final ArPosition startFullExpressionPosition,
        final ArPosition endFullExpressionPosition)
    {
        this(name, arRange);
        setStartFullExpressionPosition(startFullExpressionPosition);
        setEndFullExpressionPosition(endFullExpressionPosition);
    }

    @Override
    public SymtabKind getSymtabKindOrNull()
    {
        return kindOrNull;
    }

    @Override
    public void setSymtabKind(SymtabKind kind)
    {
        // Null is rejected, so kindOrNull is null only until the first call.
        this.kindOrNull = Objects.requireNonNull(kind);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data)
    {
        return visitor.visit(this, data);
    }

    @Override
    public void setScope(ArType scope)
    {
        scopeOrNull = scope;
    }

    /**
     * With no scope yet, this only sets it. Otherwise this node's own field is not assigned
     * directly. Every statement of the old scope is scanned, and each referenced identifier with
     * the same name is moved to the new scope. For example, if the old scope has two statements
     * that each reference "x", both references get the new scope. This node changes only if it is
     * one of those references.
     */
    @Override
    public void resetScope(ArType scope)
    {
        if (null == scopeOrNull) {
            scopeOrNull = scope;
        } else {
            scopeOrNull.getStatements().stream()
                .flatMap(n -> n.getReferencedIdentifiers().stream())
                .filter(id -> id.getName().equals(name))
                .forEach(id -> id.setScope(scope));
        }
    }

    @Override
    public List<ArNode> getChildren()
    {
        return Collections.emptyList();
    }

    @Override
    public ArAssignment determineUniqueRelevantAssignmentOrNull()
    {
        if (null != cachedUniqueRelevantAssignment) {
            return cachedUniqueRelevantAssignment.get();
        }
        var resultOrNull = determineUniqueRelevantAssignmentOrNull_noCache();
        // The result is wrapped even when it is null, so a failed lookup is not repeated on the
        // next call.
        cachedUniqueRelevantAssignment = new Ptr<>(resultOrNull);
        return resultOrNull;
    }

    @Override
    public void clearCachedUniqueRelevantAssignment()
    {
        cachedUniqueRelevantAssignment = null;
    }

    private ArAssignment determineUniqueRelevantAssignmentOrNull_noCache()
    {
        var stmt = getStatementOrNull();
        // A node with no containing statement has no predecessors to search from.
        if (null == stmt) {
            return null;
        }

        var identName = getName();

        // The returned pair carries either a found assignment (first) or a field name to continue
        // with (second).
        var assignmentOrFieldName = ArUtils.getLastAssignmentOrFieldNameForProperties(
            identName,
            stmt.getPredecessors(),
            true,
            getLanguage());

        if (assignmentOrFieldName.first != null) {
            return assignmentOrFieldName.first;
        }

        String fieldName;
        // The lookup name becomes the field name reported by the search when there is one, else
        // the identifier's own name.
        if (assignmentOrFieldName.second != null) {
            fieldName = assignmentOrFieldName.second;
        } else {
            fieldName = identName;
        }


        if (Configuration.getInstance().isResolveValueOfStaticConstForCVCEnabled()) {
            ArClass classWithVarOrNull = null;
            var directParentType = getContainingType();
            var parentWithVarOrNull = directParentType;
            // This walks outward through containing types, starting at the identifier's own. It
            // skips each type where fieldName is not in scope as seen from the statement's
            // containing type. The first type that has the name in scope ends the loop. That type
            // is used only if it is an ArClass other than the direct parent; if the direct parent
            // itself has the name, nothing further is searched.
            while (parentWithVarOrNull != null) {
                if (!parentWithVarOrNull.isInScope(fieldName, stmt.getContainingType())) {
                    parentWithVarOrNull = parentWithVarOrNull.getContainingType();
                    continue;
                }

                if (parentWithVarOrNull != directParentType && parentWithVarOrNull instanceof ArClass arClass) {
                    classWithVarOrNull = arClass;
                } else {
                    classWithVarOrNull = null;
                }
                break;
            }

            if (classWithVarOrNull != null) {
                // Searching from the class's exit node covers the assignments reachable at the end
                // of the class body.
                var assignment = ArUtils.getLastAssignmentOrFieldNameForProperties(
                    fieldName,
                    List.of(classWithVarOrNull.getExitNode()),
                    false,
                    getLanguage());
                if (assignment.first != null) {
                    return assignment.first;
                }

                var variable = classWithVarOrNull.getArVariableDeclarationFromScope(fieldName);
                // The constructor fallback applies only when the field is declared final.
                if (variable != null && Flags.isFinal(variable.getFlags())) {
                    var assignment1 = ArUtils.getLastAssignmentOrFieldNameForPropertiesFromConstructorsOrNull(
                        fieldName,
                        classWithVarOrNull,
                        getLanguage());
                    if (assignment1 != null) {
                        return assignment1;
                    }
                }
            }
        }

        // Reached when nothing is found or when the static-constant option is disabled.
        return null;
    }

    @Override
    public ArNodeProxy createProxy()
    {
        return new ArIdentifierProxy(this);
    }
}
