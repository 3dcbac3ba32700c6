package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.impl.ArIdentifierImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArInvocationImpl;
import io.mend.analysis.utils.cache.ArFileCache;

/**
 * Proxy for AR invocation nodes ([[ArInvocation]]). Keeps a proxy for the identifier that
 * receives the result of the invocation.
 *
 */
public abstract class ArInvocationProxy extends ArCfgNodeProxy implements ArInvocation {

  private static final long serialVersionUID = -1558133688816341314L;

  /**
   * Proxy for the identifier that receives the result of the invocation. Can be null.
   */
  private ArIdentifier proxyForIdentifierForResultOrNull;

  public ArInvocationProxy(final ArInvocationImpl impl) {
    super(impl);

    // instantiate proxy
    proxyForIdentifierForResultOrNull =
        ArProxyUtils.implToProxy(impl.getIdentifierForResultOrNull());
  }

  @Override
  public ArIdentifier getIdentifierForResultOrNull() {
    return proxyForIdentifierForResultOrNull;
  }

  @Override
  public void setIdentifierForResult(final ArIdentifier identifierForResult) {
    final ArInvocationImpl invocationImpl = (ArInvocationImpl) this.getArNodeImpl();
    // Proxy field is updated before the impl; a null argument clears both.
    this.proxyForIdentifierForResultOrNull = identifierForResult;
    ArIdentifierImpl identifierForResultImpl = null;
    if (identifierForResult != null) {
      identifierForResultImpl = (ArIdentifierImpl) identifierForResult.getArNodeImpl();
    }

    invocationImpl.setIdentifierForResult(identifierForResultImpl);
    // The file cache receives the identifier impl, or null when it is cleared.
    ArFileCache.getInstance().updateNodes(invocationImpl.getArFileOrNull(), identifierForResultImpl);
  }

  @Override
  public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
    return visitor.visit(this, data);
  }
}
