/*
 * Holds the final results of an analysis: one state per ArType built from solver summaries, values
 * recorded per ArNode, and values per (type, parameter) pair. Callers record node values with
 * addValues, then fillFrom merges them with the summaries and replaces the per-type states with
 * canonified copies, so node values added after fillFrom show up only after another fillFrom call.
 */
package io.mend.analysis;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.solver.impl.SolverState;
import io.mend.analysis.utils.SerializablePair;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class AnalysisSolution<V extends Serializable> implements Serializable {

    private static final long serialVersionUID = 5510209985390768443L;

    /**
     * Transient, like compiler, so neither is written when the solution is serialized; fillFrom
     * uses both.
     */
    private final transient Supplier<AnalysisState<V>> newBottomStateSupplier;

    private Map<ArType, AnalysisState<V>> arTypeToSolution;

    protected Map<ArNode, Set<V>> nodeToValues;

    private final transient AnalysisCompiler<V> compiler;

    Map<SerializablePair<ArType, DataInstance>, Set<V>> paramToValues = new HashMap<>();

    public AnalysisSolution(AnalysisCompiler<V> compiler) {
        this.compiler = compiler;
        arTypeToSolution = new HashMap<>();
        this.newBottomStateSupplier = compiler::newBottomState;
        nodeToValues = new HashMap<>();
    }

    public void fillFrom(SolverState<V> solverState) {

        HashMap<ArType, AnalysisState<V>> intermediate = new HashMap<>();
        // All non-bottom summary states of a type are joined into one fresh state; a type whose
        // summaries are all bottom gets no entry at this step.
        solverState.getSummaries().forEach((type, analysisStates) -> {
            for (AnalysisState<V> analysisState : analysisStates) {
                if (!analysisState.isBottom()) {
                    AnalysisState<V> stateForType = intermediate.computeIfAbsent(type, x -> newBottomStateSupplier.get());
                    stateForType.join(analysisState);
                }
            }
        });

        for (final Map.Entry<ArNode, Set<V>> e : nodeToValues.entrySet()) {
            final ArNode arNode = e.getKey();
            // Only identifier nodes with a scope contribute; their values go into the state of the
            // node's containing type under (scope, identifier name), and that scope may be a
            // different type.
            if (arNode instanceof ArIdentifier arIdent) {
                final ArType scope = arIdent.getScopeOrNull();
                if (null != scope) {
                    final Set<V> values = e.getValue();
                    final ArType arType = arNode.getContainingType();
                    intermediate.computeIfAbsent(arType, x -> newBottomStateSupplier.get()).addMappings(scope, arIdent.getName(), values);
                }
            }
        }

        // Clearing first makes types absent from this solver state disappear from the solution.
        arTypeToSolution.clear();
        for (Map.Entry<ArType, AnalysisState<V>> e : intermediate.entrySet()) {
            arTypeToSolution.put(e.getKey(), e.getValue().mkDeeplyCanonifiedUnmodifiableCopy(compiler.getAnalysisStateCanonifier()));
        }
    }

    public Map<ArType, AnalysisState<V>> getArTypeToSolution() {
        return arTypeToSolution;
    }

    public AnalysisCompiler<V> getCompiler() {
        return compiler;
    }

    public Set<V> getValues(ArNode node) {
        // Returns the stored set itself, not a copy; an unknown node yields an immutable empty
        // set.
        return nodeToValues.getOrDefault(node, Set.of());
    }

    public void addValues(ArNode node, Set<V> values) {
        nodeToValues.computeIfAbsent(node, x -> new HashSet<>()).addAll(values);
    }

    public void addParamValues(ArType type, DataInstance paramName, Set<V> values) {
        final SerializablePair<ArType, DataInstance> paramPair = new SerializablePair<>(type, paramName);
        paramToValues.putIfAbsent(paramPair, new HashSet<>());
        paramToValues.get(paramPair).addAll(values);
    }

    public Set<V> getParamValues(ArType type, DataInstance paramDataInstance) {
        // Unlike getValues, an unknown (type, parameter) pair yields null rather than an empty
        // set.
        return paramToValues.get(new SerializablePair<>(type, paramDataInstance));
    }
}
