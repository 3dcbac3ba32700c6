/*
 * Default-parameter assignment with only the implicit no-arg constructor, so lhs and rhs start
 * null until setLhs and setRhs supply them. It overrides only visitor dispatch and proxy creation.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArDefaultAssignment;
import io.mend.analysis.ar.nodes.cfg.proxy.ArDefaultAssignmentProxy;

public class ArDefaultAssignmentImpl extends ArAssignmentImpl implements ArDefaultAssignment {

  private static final long serialVersionUID = 142937191064329140L;

  @Override
  public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
    return visitor.visit(this, data);
  }

  @Override
  public ArNodeProxy createProxy() {
    return new ArDefaultAssignmentProxy(this);
  }
}
