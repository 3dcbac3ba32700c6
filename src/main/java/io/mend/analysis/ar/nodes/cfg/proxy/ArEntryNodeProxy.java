/*
 * Entry-node proxy with no state beyond the CFG base; accept is overridden only so visitors
 * receive the ArEntryNode overload, since this has that static type here.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;

/** Proxy for AR 'entry node' node. ([[ArEntryNode]]). */
public class ArEntryNodeProxy extends ArCfgNodeProxy implements ArEntryNode {

  private static final long serialVersionUID = 3445219584539519268L;

  public ArEntryNodeProxy(final ArNodeImpl impl) {
    super(impl);
  }

  @Override
  public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
    return visitor.visit(this, data);
  }
}
