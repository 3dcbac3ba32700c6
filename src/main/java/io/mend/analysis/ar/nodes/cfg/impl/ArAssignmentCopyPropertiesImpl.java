/*
 * Assignment variant that reuses ArAssignmentImpl's storage and range logic. It dispatches to its
 * own visitor overload and proxy and reports no defined variables.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArAssignmentCopyProperties;
import io.mend.analysis.ar.nodes.cfg.proxy.ArAssignmentCopyPropertiesProxy;

import java.util.Set;

public class ArAssignmentCopyPropertiesImpl extends ArAssignmentImpl implements ArAssignmentCopyProperties {

  private static final long serialVersionUID = 1514503980670449487L;

  public ArAssignmentCopyPropertiesImpl(ArNode lhs, ArNode rhs) {
    super(lhs, rhs);
  }

  @Override
  public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
    return visitor.visit(this, data);
  }

  @Override
  public ArNodeProxy createProxy() {
    return new ArAssignmentCopyPropertiesProxy(this);
  }

  /**
   * Always an empty immutable set, whatever lhs holds, so the left-hand side contributes no
   * defined names here.
   */
  @Override
  public Set<String> getDefinedVariables() {
    return Set.of();
  }
}
