/*
 * Abstract base for the CFG node proxies; dying-variable updates and queries go straight to the
 * wrapped implementation, so this proxy keeps no copy of the variable set.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArCfgNode;

import java.util.Set;

/**
 * Proxy for AR '[[ArCfgNode]]'nodes.
 *
 */
public abstract class ArCfgNodeProxy extends ArNodeProxy implements ArCfgNode {

  private static final long serialVersionUID = -6323554122328133985L;

  public ArCfgNodeProxy(final ArNodeImpl impl) {
    super(impl);
  }

  @Override
  public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
    return visitor.visit(this, data);
  }

  @Override
  public void setDyingVars(final Set<String> vars) {
    // The wrapped implementation must itself implement ArCfgNode, or this cast fails.
    final ArCfgNode impl = (ArCfgNode) this.getArNodeImpl();
    impl.setDyingVars(vars);
  }

  @Override
  public boolean isDyingVar(final String varName) {
    final ArCfgNode impl = (ArCfgNode) this.getArNodeImpl();
    return impl.isDyingVar(varName);
  }
}
