/*
 * Join-node proxy with no extra state; accept picks the ArJoin visitor overload, and toString
 * delegates to the wrapped implementation, so a join prints the same text as its backing node.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArJoin;

/** Proxy for AR 'join' node ([[ArJoin]]). */
public class ArJoinProxy extends ArCfgNodeProxy implements ArJoin {

  private static final long serialVersionUID = -6560001781454668934L;

  public ArJoinProxy(final ArNodeImpl impl) {
    super(impl);
  }

  @Override
  public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
    return visitor.visit(this, data);
  }

  @Override
  public String toString() {
    return this.getArNodeImpl().toString();
  }
}
