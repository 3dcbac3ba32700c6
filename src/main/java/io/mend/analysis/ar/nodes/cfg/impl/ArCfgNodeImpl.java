/*
 * Base for control-flow nodes: stores the dying-variable set and answers membership on it.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArCfgNode;

import java.util.Set;

public abstract class ArCfgNodeImpl extends ArNodeImpl implements ArCfgNode {

  private Set<String> dyingVars = Set.of();

  @Override
  public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
    return visitor.visit(this, data);
  }

  /**
   * Stores an immutable copy so later changes to the caller's set do not leak in, and empty input
   * maps to the shared empty set. A null set or null element throws.
   */
  @Override
  public void setDyingVars(Set<String> dyingVars) {
    if (dyingVars.isEmpty()) {
      this.dyingVars = Set.of();
    } else {
      this.dyingVars = Set.copyOf(dyingVars);
    }
  }

  @Override
  public boolean isDyingVar(String name) {
    return dyingVars.contains(name);
  }
}
