/*
 * Stateless proxy over any ArNodeImpl, with no narrowing in the constructor; all behavior comes
 * from the CFG base, and accept is overridden so dispatch selects the ArImportAllReceiver visitor
 * overload.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArImportAllReceiver;

/**
 * Proxy for AR 'import all receiver' node ([[ArImportAllReceiver]]).
 *
 */
public class ArImportAllReceiverProxy extends ArCfgNodeProxy implements ArImportAllReceiver {

  private static final long serialVersionUID = 8429891391905049647L;

  public ArImportAllReceiverProxy(final ArNodeImpl impl) {
    super(impl);
  }

  @Override
  public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
    return visitor.visit(this, data);
  }
}
