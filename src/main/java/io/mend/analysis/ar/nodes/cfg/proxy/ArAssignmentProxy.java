/*
 * Wraps an assignment implementation, converting its left and right sides to proxies once in the
 * constructor and keeping them in fields. The getters serve those fields, while each setter
 * updates both the field and the implementation and then passes the new child's implementation to
 * ArFileCache.updateNodes. isImportAssignment is read from the implementation on each call.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.impl.ArAssignmentImpl;
import io.mend.analysis.utils.cache.ArFileCache;

import lombok.extern.slf4j.Slf4j;

/**
 * Proxy for AR 'basic assignment' node ([[ArAssignment]]).
 *
 */
@Slf4j
public class ArAssignmentProxy extends ArCfgNodeProxy implements ArAssignment {

  private static final long serialVersionUID = 5875557907303132949L;

  /**
   * Proxies of the two sides; they are replaced only through setLhs and setRhs and are never
   * re-read from the implementation by the getters.
   */
  private ArNodeProxy lhs;
  private ArNodeProxy rhs;

  public ArAssignmentProxy(final ArAssignmentImpl impl) {
    super(impl);
    this.lhs = (ArNodeProxy) ArProxyUtils.implToProxy(impl.getLhs());
    this.rhs = (ArNodeProxy) ArProxyUtils.implToProxy(impl.getRhs());
  }

  @Override
  public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
    return visitor.visit(this, data);
  }

  @Override
  public ArNode getLhs() {
    /* Note that lhs can be a ArMemberExpression. In this case we also return just the whole
     * member expression. */
    if (null == this.lhs) {
      // A null side is only logged as a warning and is still returned; building the message reads
      // the file path through getArFileOrNull.
      log.warn("Concurrency: lhs is null for Object: {}. File: {}", this.getClass().getSimpleName(),
          this.getArFileOrNull().getFilepath());
    }
    return this.lhs;
  }

  @Override
  public ArNode getRhs() {
    if (null == this.rhs) {
      log.warn("Concurrency: rhs is null for Object: {}. File: {}", this.getClass().getSimpleName(),
          this.getArFileOrNull().getFilepath());
    }
    return this.rhs;
  }

  @Override
  public boolean isImportAssignment() {
    final ArAssignmentImpl node = (ArAssignmentImpl) this.getArNodeImpl();
    return node.isImportAssignment();
  }

  @Override
  public void setLhs(final ArNode lhs) {
    final ArAssignmentImpl node = (ArAssignmentImpl) this.getArNodeImpl();
    // The cast requires a proxy or null; the field keeps the proxy while the implementation
    // receives the unwrapped node, so both views point at the same child.
    this.lhs = (ArNodeProxy) lhs;
    final ArNode impl = (lhs != null) ? lhs.getArNodeImpl() : null;
    node.setLhs(impl);
    // The cache is told about the new child's implementation, which is null when lhs is null.
    ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), impl);
  }

  @Override
  public void setRhs(final ArNode rhs) {
    final ArAssignmentImpl node = (ArAssignmentImpl) this.getArNodeImpl();
    this.rhs = (ArNodeProxy) rhs;
    final ArNode impl = (rhs != null) ? rhs.getArNodeImpl() : null;
    // Same write-through order as setLhs: field, then implementation, then cache.
    node.setRhs(impl);
    ArFileCache.getInstance().updateNodes(node.getArFileOrNull(), impl);
  }
}
