/*
 * Exit-node counterpart of ArEntryNodeImpl: parent and range come from the given type, and it has
 * no children. Unlike the entry node, it keeps the inherited read-name and data-instance
 * reporting.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.proxy.ArExitNodeProxy;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.List;

public class ArExitNodeImpl extends ArCfgNodeImpl implements ArExitNode {

  private static final long serialVersionUID = 1502446687022343383L;

  /**
   * parent must be non-null; its range is reused unchanged.
   */
  public ArExitNodeImpl(ArType parent) {
    setParent(parent);
    setArRange(parent.getArRange());
  }

  @Override
  public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
    return visitor.visit(this, data);
  }

  @Override
  public List<ArNode> getChildren() {
    return List.of();
  }
  
  @Override
  public ArNodeProxy createProxy() {
    return new ArExitNodeProxy(this);
  }
}
