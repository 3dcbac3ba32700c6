/*
 * Resolves AR nodes to sets of analysis values of type V. The generic resolve routes a node
 * through a visitor to the overload for its exact kind, so subclasses implement one method per
 * supported kind plus a core-file lookup by name.
 */
package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.type.ArEmptyType;
import io.mend.analysis.ar.nodes.type.ArLiteral;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

public abstract class MappingsResolver<V extends Serializable> {

    public Set<V> resolve(ArNode node, AnalysisState<V> state) {
        // Visitor dispatch picks the overload from the node's runtime class, which a direct call
        // on an ArNode reference could not do.
        return node.accept(new ArVisitor<Set<V>, AnalysisState<V>>() {

            @Override
            public Set<V> visit(ArNode n, AnalysisState<V> data) {
                // Node kinds without a dedicated visit method end here and fail with an exception
                // naming the class.
                throw new UnsupportedOperationException("Mapping resolving for instances of class " + n.getClass().getSimpleName() + " are not supported");
            }

            @Override
            public Set<V> visit(final ArIdentifier identifier, final AnalysisState<V> data) {
                return MappingsResolver.this.resolve(identifier, data);
            }

            @Override
            public Set<V> visit(ArLiteral<?> literal, AnalysisState<V> data) {
                return MappingsResolver.this.resolve(literal, data);
            }

            @Override
            public Set<V> visit(ArEmptyType emptyType, AnalysisState<V> data) {
                return MappingsResolver.this.resolve(emptyType, data);
            }

            @Override
            public Set<V> visit(ArMemberExpression memberExpression, AnalysisState<V> data) {
                return MappingsResolver.this.resolve(memberExpression, data);
            }

        }, state);
    }

    public abstract Set<V> resolve(ArIdentifier identifier, AnalysisState<V> state);

    public abstract Set<V> resolve(ArLiteral<?> literal, AnalysisState<V> state);

    public abstract Set<V> resolve(ArEmptyType emptyType, AnalysisState<V> state);

    public abstract Set<V> resolve(ArMemberExpression memberExpression, AnalysisState<V> state);

    /**
     * creates values of V from all the matching elements (chiefly ArType) in all the files that are loaded as core files.
     */
    public abstract void resolveFromCoreFiles(String name, Collection<V> accu);

}
