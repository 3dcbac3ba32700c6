/*
 * Inherits the cached sides and write-through setters of ArAssignmentProxy unchanged; the
 * constructor narrows the accepted implementation to ArDefaultAssignmentImpl, and accept routes
 * visitors to the ArDefaultAssignment overload.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArDefaultAssignment;
import io.mend.analysis.ar.nodes.cfg.impl.ArDefaultAssignmentImpl;

/**
 * Proxy for basic 'default assignment' AR node ([[ArDefaultAssignment]]).
 *
 */
public class ArDefaultAssignmentProxy extends ArAssignmentProxy implements ArDefaultAssignment {

  private static final long serialVersionUID = 7528442926243028198L;

  public ArDefaultAssignmentProxy(final ArDefaultAssignmentImpl impl) {
    super(impl);
  }

  @Override
  public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
    return visitor.visit(this, data);
  }
}
