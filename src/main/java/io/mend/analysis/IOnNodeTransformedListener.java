package io.mend.analysis;

import io.mend.analysis.ar.nodes.ArNode;

import java.io.Serializable;

/**
 * A listener interface to forward the {@link AnalysisFunction#onNodeTransformed(ArNode, AnalysisState, AnalysisState, AnalysisState, long)}
 * callback to an external analysis result consumer.
 *
 * @param <V> type of the analysis' value elements
 */
public interface IOnNodeTransformedListener<V extends Serializable> {

    /**
     * stateAtEntry is the state at entry of the enclosing analysis unit; stepCount is the solver
     * step counter.
     */
    void onNodeTransformed(ArNode arNode, AnalysisState<V> stateAtEntry, AnalysisState<V> stateBefore, AnalysisState<V> stateAfter, long stepCount);
}
