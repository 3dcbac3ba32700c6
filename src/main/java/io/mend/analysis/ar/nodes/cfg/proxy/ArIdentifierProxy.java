/*
 * Wraps an identifier implementation, copying its name and persistent-state flag at construction
 * so those reads need no implementation lookup. Scope and symbol-table kind are read from the
 * implementation on each call. Each setter writes through and then calls ArFileCache.updateNodes
 * with the identifier's own implementation. The unique relevant assignment is computed once by the
 * implementation and held here until clearCachedUniqueRelevantAssignment resets it.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.SymtabKind;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.impl.ArIdentifierImpl;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.utils.cache.ArFileCache;
import io.mend.core.util.Ptr;

import lombok.Getter;

/**
 * Proxy for AR identifier references/uses ([[ArIdentifier]]).
 *
 */
public class ArIdentifierProxy extends ArCfgNodeProxy implements ArIdentifier {

  private static final long serialVersionUID = -4585599497601136178L;
  /**
   * Copied once in the constructor, so getName keeps returning this value even if the
   * implementation's name changes later.
   */
  private final String name;

  /** Runtime cache of the unique relevant assignment. */
  private Ptr<ArAssignment> cachedUniqueRelevantAssignment;

  @Getter
  private boolean persistentState;

  public ArIdentifierProxy(final ArIdentifierImpl impl) {
    super(impl);
    this.name = impl.getName();
    this.persistentState = impl.isPersistentState();
  }

  @Override
  public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
    return visitor.visit(this, data);
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public ArType getScopeOrNull() {
    final ArIdentifierImpl node = (ArIdentifierImpl) this.getArNodeImpl();
    return ArProxyUtils.implToProxy(node.getScopeOrNull());
  }

  @Override
  public void setScope(final ArType scope) {
    final ArIdentifierImpl node = (ArIdentifierImpl) this.getArNodeImpl();
    node.setScope(scope);
    // The identifier's own implementation is passed to the cache because its state, not a child,
    // has changed.
    ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), node);
  }

  @Override
  public void resetScope(final ArType scope) {
    final ArIdentifierImpl node = (ArIdentifierImpl) this.getArNodeImpl();
    node.resetScope(scope);
    ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), node);
  }

  /** Determine and store unique relevant assignment to the getName() in the CFG (the one that
   * is relevant for the value being read/used at runtime).
   *
   */
  @Override
  public ArAssignment determineUniqueRelevantAssignmentOrNull() {
    // A null field means the lookup has not run yet; once run, the Ptr is non-null even when the
    // assignment found is null, so a null answer is also kept and not recomputed.
    if (null == this.cachedUniqueRelevantAssignment) {
      final ArIdentifierImpl node = (ArIdentifierImpl) this.getArNodeImpl();
      this.cachedUniqueRelevantAssignment =
          new Ptr<>(ArProxyUtils.implToProxy(node.determineUniqueRelevantAssignmentOrNull()));
    }
    return this.cachedUniqueRelevantAssignment.get();
  }
  
  @Override
  public void clearCachedUniqueRelevantAssignment() {
    // The next determineUniqueRelevantAssignmentOrNull call will ask the implementation again;
    // until this is called, the earlier proxy keeps being returned even after changes that would
    // alter the answer.
    this.cachedUniqueRelevantAssignment = null;
  }
  
  @Override
  public SymtabKind getSymtabKindOrNull() {
    final ArIdentifierImpl node = (ArIdentifierImpl) this.getArNodeImpl();
    return node.getSymtabKindOrNull();
  }
  
  @Override
  public void setSymtabKind(final SymtabKind kind) {
    final ArIdentifierImpl node = (ArIdentifierImpl) this.getArNodeImpl();
    node.setSymtabKind(kind);
    ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), node);
  }
}
