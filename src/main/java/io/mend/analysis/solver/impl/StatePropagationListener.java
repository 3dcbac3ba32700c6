package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.MemoryLocationMapping;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.type.ArMethod;

import java.io.Serializable;

/**
 * Listener that will be notified about state propagations of an analysis.
 */
public interface StatePropagationListener<V extends Serializable> {

    /**
     * Called when the {@code stateAtSource} from {@code source} is propagated intra-procedurally to the
     * {@code targetNode} with the state {@code stateAtTarget}.
     *
     * @param source Source node.
     * @param targetNode Target node.
     * @param stateAtSource State before propagation.
     * @param stateAtTarget State after propagation.
     */
    void onIntraPropagation(ArNode source, ArNode targetNode, AnalysisState<V> stateAtSource, AnalysisState<V> stateAtTarget);

    /**
     * Called when the {@code callerState} from {@code arMethodInvocation} is propagated inter-procedurally to the
     * {@code method} with the state {@code calleeEntryState}.
     *
     * @param arMethodInvocation Node of type {@link ArMethodInvocation}.
     * @param method Callee type.
     * @param callerState State before propagation.
     * @param calleeEntryState State after propagation to the callee.
     * @param locationMapping Mapping between different field and variable naming.
     */
    void onInvocationInterPropagation(
        ArMethodInvocation arMethodInvocation,
        ArMethod method,
        AnalysisState<V> callerState,
        AnalysisState<V> calleeEntryState,
        MemoryLocationMapping locationMapping
    );

    /**
     * Called when the {@code calleeExitState} from {@code exitNode} is propagated inter-procedurally to the
     * {@code arInvocation} with the state {@code callerResultState}.
     *
     * @param exitNode Exit node of the callee to catch the state.
     * @param arInvocation Node to which the state will be propagated next.
     * @param calleeExitState Callee's exit state.
     * @param callerState Caller state.
     * @param callerResultState Caller state after propagation.
     * @param locationMapping Mapping between different field and variable naming.
     */
    void onExitInterPropagation(
        ArExitNode exitNode,
        ArInvocation arInvocation,
        AnalysisState<V> calleeExitState,
        AnalysisState<V> callerState,
        AnalysisState<V> callerResultState,
        MemoryLocationMapping locationMapping
    );
}
