/*
 * Exit-node proxy with no state beyond the CFG base; accept is overridden only so visitors receive
 * the ArExitNode overload, since this has that static type here.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;

/** Proxy for AR 'exit node' node ([[ArExitNode]]). */
public class ArExitNodeProxy extends ArCfgNodeProxy implements ArExitNode {

  private static final long serialVersionUID = -7020171147298722184L;

  public ArExitNodeProxy(final ArNodeImpl impl) {
    super(impl);
  }

  @Override
  public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
    return visitor.visit(this, data);
  }
}
