/*
 * Forwards every query to the wrapped ArImportIntoStateImpl without caching anything: the imported
 * node comes back converted to a proxy, and the two flags are read directly. setBeingImported
 * unwraps a proxy argument to its implementation, stores that, and then registers the same
 * implementation with ArFileCache.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArImportIntoState;
import io.mend.analysis.ar.nodes.cfg.impl.ArImportIntoStateImpl;
import io.mend.analysis.utils.cache.ArFileCache;

/** Proxy for AR nodes that represent pseudo-states where something (exports from another file,
 * members of a library class etc.) STARTS TO BE IMPORTED. ([[ArImportIntoState]]). */
public class ArImportIntoStateProxy extends ArCfgNodeProxy implements ArImportIntoState {

  private static final long serialVersionUID = -3261326723754119659L;

  public ArImportIntoStateProxy(final ArNodeImpl impl) {
    super(impl);
  }

  @Override
  public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
    return visitor.visit(this, data);
  }

  @Override
  public ArNode getBeingImported() {
    // The constructor accepts any ArNodeImpl, but every method here casts it to
    // ArImportIntoStateImpl, so the wrapped node must be of that type.
    final ArImportIntoStateImpl node = (ArImportIntoStateImpl) this.getArNodeImpl();
    return ArProxyUtils.implToProxy(node.getBeingImported());
  }

  @Override
  public boolean isForStaticMembersOnly() {
    final ArImportIntoStateImpl node = (ArImportIntoStateImpl) this.getArNodeImpl();
    return node.isForStaticMembersOnly();
  }

  @Override
  public boolean isForClassesOnly() {
    final ArImportIntoStateImpl node = (ArImportIntoStateImpl) this.getArNodeImpl();
    return node.isForClassesOnly();
  }

  @Override
  public void setBeingImported(ArNode beingImported) {
    final ArImportIntoStateImpl node = (ArImportIntoStateImpl) this.getArNodeImpl();
    // The assertion, checked only when assertions are enabled, states that callers pass proxies.
    // The parameter is then reassigned to the implementation, so both the stored child and the
    // cache update receive the implementation, never the proxy.
    assert(beingImported == null || beingImported instanceof ArNodeProxy);
    beingImported = (beingImported != null) ? beingImported.getArNodeImpl() : null;
    node.setBeingImported(beingImported);
    ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), beingImported);
  }
}
