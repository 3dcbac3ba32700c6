/*
 * Accepts every jump: both overloads return true whatever state, call target, invocation or import
 * they get, so no target or imported file is ever filtered out of the analysis.
 */
package io.mend.analysis.types.targetSelectors;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.ICallTarget;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;

import java.io.Serializable;

/** The simplest implementation of TargetsSelector. */
public class DefaultTrueTargetsSelector<V extends Serializable> implements TargetsSelector<V> {
  @Override
  public boolean shouldJump(AnalysisState<V> targetState, ICallTarget target, ArInvocation invocation) {
    return true;
  }

  @Override
  public boolean shouldJump(AnalysisState<V> targetState, ArImport importNode) {
    return true;
  }
}
