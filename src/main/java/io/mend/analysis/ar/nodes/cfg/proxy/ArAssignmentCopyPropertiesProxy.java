/*
 * Adds no state to ArAssignmentProxy; it overrides accept only so that visitor dispatch, resolved
 * on the static type of this, picks the ArAssignmentCopyProperties overload instead of the plain
 * assignment one.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArAssignmentCopyProperties;
import io.mend.analysis.ar.nodes.cfg.impl.ArAssignmentImpl;

/**
 * Proxy for AR 'copy properties assignment' node ([[ArAssignmentCopyProperties]]).
 *
 */
public class ArAssignmentCopyPropertiesProxy extends ArAssignmentProxy
    implements ArAssignmentCopyProperties {

  public ArAssignmentCopyPropertiesProxy(final ArAssignmentImpl impl) {
    super(impl);
  }

  @Override
  public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
    return visitor.visit(this, data);
  }
}
