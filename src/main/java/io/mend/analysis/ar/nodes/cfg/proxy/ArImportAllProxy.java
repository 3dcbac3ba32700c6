/*
 * Import-all proxy adding nothing to ArImportProxy beyond narrowing the constructor argument to
 * ArImportAllImpl and overriding accept so visitors get the ArImportAll overload.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArImportAll;
import io.mend.analysis.ar.nodes.cfg.impl.ArImportAllImpl;

/**
 * Proxy for AR 'import all' nodes ([[ArImportAll]]).
 *
 */
public class ArImportAllProxy extends ArImportProxy implements ArImportAll {

  private static final long serialVersionUID = -7966291846720778065L;

  public ArImportAllProxy(final ArImportAllImpl impl) {
    super(impl);
  }

  @Override
  public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
    return visitor.visit(this, data);
  }
}
