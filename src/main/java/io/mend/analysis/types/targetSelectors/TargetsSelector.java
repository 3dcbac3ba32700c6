package io.mend.analysis.types.targetSelectors;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.ICallTarget;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;

import java.io.Serializable;

/**
 * Decides which call targets and imports the analyzer follows; returning false prunes that branch
 * of the analysis.
 */
public interface TargetsSelector<T extends Serializable> {
  /**
   * Indicates if the analyzer shall jump onto the given method invocation.
   *
   * @param targetState The analysisstate to be passed to the target ar.
   * @param callTarget The target to jump to.
   * @param origInvocationNode The call that results to the jump.
   * @return True if the analyzer shall jump there, else false.
   */
  boolean shouldJump(AnalysisState<T> targetState, ICallTarget callTarget, ArInvocation origInvocationNode);

  /**
   * Indicates if the analyzer shall jump onto the given import node.
   *
   * @param targetState The analysisstate to be passed to the target ar.
   * @param importNode The import that results to the jump.
   * @return True if the analyzer shall jump there, else false.
   */
  boolean shouldJump(AnalysisState<T> targetState, ArImport importNode);
}
