/*
 * Wraps a member-expression implementation, caching the member name at construction after passing
 * it through StringCanonifier. The object, extended member and symbol-table kind stay in the
 * implementation and are read on each call. The object is returned as a proxy and set by
 * unwrapping a proxy to its implementation. Each setter then calls ArFileCache.updateNodes,
 * passing the new object's implementation for setObject and the expression's own implementation
 * for the others.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.SymtabKind;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.impl.ArMemberExpressionImpl;
import io.mend.analysis.utils.cache.ArFileCache;
import io.mend.core.util.StringCanonifier;

import lombok.extern.slf4j.Slf4j;

/**
 * Proxy for AR 'member expression' nodes ([[ArMemberExpression]]).
 *
 */
@Slf4j
public class ArMemberExpressionProxy extends ArCfgNodeProxy implements ArMemberExpression {

  private static final long serialVersionUID = 251187372545200268L;
  private final String member;

  public ArMemberExpressionProxy(final ArMemberExpressionImpl impl) {
    super(impl);
    // Stored once, so getMember and the fallback in getExtendedMemberOrMember do not see later
    // changes to the implementation's member.
    member = StringCanonifier.get(impl.getMember());
  }

  @Override
  public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
    return visitor.visit(this, data);
  }

  @Override
  public ArNode getObject() {
    final ArMemberExpressionImpl node = (ArMemberExpressionImpl) this.getArNodeImpl();
    final ArNode object = node.getObject();
    // A null object is only logged; implToProxy is still called with null, and its result is
    // returned.
    if (object == null) {
      log.warn("Concurrency: ArMemberExpressionProxy.getObject() returned null");
    }
    return ArProxyUtils.implToProxy(object);
  }

  @Override
  public String getMember() {
    return this.member;
  }

  @Override
  public void setExtendedMember(final String extendedMember) {
    final ArMemberExpressionImpl node = (ArMemberExpressionImpl) this.getArNodeImpl();
    node.setExtendedMember(extendedMember);
    ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), node);
  }

  @Override
  public String getExtendedMemberOrMember() {
    final ArMemberExpressionImpl node = (ArMemberExpressionImpl) this.getArNodeImpl();
    // A set extended member takes precedence: after setExtendedMember with a non-null name, that
    // name is returned; otherwise the cached member field is returned.
    if (null != node.getExtendedMember()) {
      return node.getExtendedMember();
    }
    return this.member;
  }

  @Override
  public void setObject(ArNode object) {
    // Same unwrapping rule as setBeingImported: callers pass a proxy or null, and the
    // implementation, not the proxy, is stored and reported to the cache.
    assert(object == null || object instanceof ArNodeProxy);
    final ArMemberExpressionImpl node = (ArMemberExpressionImpl) this.getArNodeImpl();
    object = (object != null) ? object.getArNodeImpl() : null;
    node.setObject(object);
    ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), object);
  }
  
  @Override
  public SymtabKind getSymtabKindOrNull() {
    final ArMemberExpressionImpl node = (ArMemberExpressionImpl) this.getArNodeImpl();
    return node.getSymtabKindOrNull();
  }
  
  @Override
  public void setSymtabKind(final SymtabKind kind) {
    final ArMemberExpressionImpl node = (ArMemberExpressionImpl) this.getArNodeImpl();
    node.setSymtabKind(kind);
    // The expression's own implementation is reported, since the kind is stored on this node.
    ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), node);
  }
}
