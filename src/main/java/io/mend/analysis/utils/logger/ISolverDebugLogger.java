package io.mend.analysis.utils.logger;

import io.mend.analysis.AnalysisKind;
import io.mend.analysis.AnalysisState;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.types.util.Memoization;
import io.mend.analysis.utils.Configuration;
import io.mend.analysis.utils.SolverDebugLevel;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.util.List;
import java.util.Stack;

/**
 * Interface to define the methods available for dumping solver debug output.
 *
 * @param <V> The type of the state element stored in {@link AnalysisState} that this logger logs.
 */
public interface ISolverDebugLogger<V extends Serializable> {

  /**
   * Create solver debug mend logger based on the analysis kind if it's enabled.
   * @param analysisKind - Used as part of the directory name and to filter out results if env variable set.
   * @return object of type logger if logging is enabled, else a NoOp logger object.
   */
  static <V extends Serializable> ISolverDebugLogger<V> createSolverDebugMendLogger(
      final AnalysisKind analysisKind) {
    // An OFF debug level wins over the environment filter, so no debug directory is created at
    // all.
    if (Configuration.getInstance().getSolverDebugLevel().equals(SolverDebugLevel.OFF)) {
      return new DoNothingSolverDebugLogger<>();
    }

    // if env variable set, use this to regex filter out AnalysisKind
    String dbgSolverPhaseRegex = System.getenv("MEND_SAST_DEBUG_SOLVER_ANALYSIS_KIND");
    // String.matches needs the whole enum name to match, so a regex that matches only part of the
    // name still filters that kind out. An unset variable lets every kind through, and an invalid
    // pattern throws here.
    if (null != dbgSolverPhaseRegex && !analysisKind.name().matches(dbgSolverPhaseRegex)) {
      return new DoNothingSolverDebugLogger<>();
    }

    // The analysis kind's toString plus an underscore prefixes the debug directory name, keeping
    // the output of different kinds apart.
    final String dirPfix = analysisKind.toString() + "_";
    return SolverDebugMendLogger.createSolverDebugUtils(dirPfix);
  }

  /**
   * Logs the solver step for a node.
   * @param node - the node for which the dump is created.
   * @param stateAtEntry - the state at entry of the node.
   * @param beforeTransformerState - state before node transform is applied.
   * @param afterTransformerState - state after node transform is applied.
   * @param workListSize - size of the work list.
   */
  void logSolverStep(final ArNode node, final AnalysisState<V> stateAtEntry,
      final AnalysisState<V> beforeTransformerState, final AnalysisState<V> afterTransformerState,
      final Memoization<Integer> workListSize);

  /**
   * Logs the solver end.
   */
  void logSolverEnd();

  /**
   * Logs the solver end.
   * @param startTypes - the start types to use for the log.
   */
  void logSolverEnd(final List<ArType> startTypes);

  /**
   * Dump the call stack.
   * @param callStack - the call stack, holding call nodes in the work list.
   */
  void logCallStack(final Stack<Pair<Integer, AnalysisState<V>>> callStack);

  /**
   * Logs a push of a new state on to the work list.
   * @param stmtId - the statement against which the state is pushed.
   * @param newState - the state that is pushed.
   */
  void logWorkListPush(final int stmtId, final AnalysisState<V> newState);

  /**
   * Called to register an invocation.
   */
  void logInvocation();

}
