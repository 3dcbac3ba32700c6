package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.entries.EntryPointInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * This interface defines the operations a JOIN solver should
 * implement.
 * @param <V> the value type of the analysis states
 */
public interface Solver<V extends Serializable> {

    /**
     * Analyzes the control-flow graphs starting from the specified entry points
     * and returns the snapshots describing the abstract values of property variables.
     * @param entryPoints the entry points
     * @return the solution
     */
    AnalysisSolution<V> solve(List<EntryPointInfo> entryPoints);

    /**
     * Solves the analysis problem for specified type and initial states, and returns
     * the snapshots describing the abstract values of property variables accordingly.
     * @param statesByType the initial states
     * @return the solution
     */
    AnalysisSolution<V> solve(Map<ArType, AnalysisState<V>> statesByType);

    /**
     * Returns the live analysis solution being computed by this solver.
     * @return the live analysis solution
     */
    AnalysisSolution<V> getLiveAnalysisSolution();

    /**
     * Returns the number of analysis steps undertaken by this solver
     * during the completed or in-progress solution computation.
     * @return the number of analysis steps
     */
    int getStepCount();

}
