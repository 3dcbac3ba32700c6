/*
 * Implements every solver debug hook as an empty method, so the solver can call its logger without
 * checking whether debugging is on. The factory in ISolverDebugLogger returns this class when the
 * debug level is OFF or when the analysis kind fails the environment regex.
 */
package io.mend.analysis.utils.logger;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.types.util.Memoization;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.util.List;
import java.util.Stack;

public class DoNothingSolverDebugLogger<V extends Serializable> implements ISolverDebugLogger<V> {

  /**
   * Discards the node, the three states and the work-list size without reading any of them.
   */
  @Override
  public void logSolverStep(final ArNode node, final AnalysisState<V> stateAtEntry,
      final AnalysisState<V> beforeTransformerState,
      final AnalysisState<V> afterTransformerState,
      final Memoization<Integer> workListSize) {
    // Intentional no-op
  }

  @Override
  public void logSolverEnd() {
    // Intentional no-op
  }

  @Override
  public void logSolverEnd(final List<ArType> endTypes) {
    // Intentional no-op
  }

  @Override
  public void logCallStack(final Stack<Pair<Integer, AnalysisState<V>>> callStack) {
    // Intentional no-op
  }

  @Override
  public void logWorkListPush(final int stmtId, final AnalysisState<V> newState) {
    // Intentional no-op
  }

  @Override
  public void logInvocation() {
    // Intentional no-op
  }

}
