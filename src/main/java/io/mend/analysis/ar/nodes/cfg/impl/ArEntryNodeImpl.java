/*
 * Entry node of a type's control flow. Parent and range come from the given type, and it has no
 * children. It reports the containing method's parameters as read, both as plain names and as data
 * instances, and otherwise reports nothing.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.proxy.ArEntryNodeProxy;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ArEntryNodeImpl extends ArCfgNodeImpl implements ArEntryNode {

  private static final long serialVersionUID = -4993649046101297840L;

  /**
   * parent must be non-null; its range is reused unchanged.
   */
  public ArEntryNodeImpl(ArType parent) {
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
  public Set<String> getReadIdentifiersOrMemberNames(boolean onlyIdentifiers) {
    // onlyIdentifiers is ignored. For a containing method with parameters a, b the result is {a,
    // b} in parameter order, and any other containing type yields an empty set.
    if (getContainingType() instanceof ArMethod pMethod) {
      return new LinkedHashSet<>(pMethod.getParameters());
    }
    return Collections.emptySet();
  }

  @Override
  public Set<DataInstance> getReadDataInstances(boolean alsoTemp) {
    if (getContainingType() instanceof ArMethod pMethod) {
      // One data instance per parameter name, tied to the method, collected into an unordered set;
      // alsoTemp is ignored.
      return pMethod.getParameters()
          .stream()
          .map(paramName -> DataInstance.mkDataInstance(paramName, pMethod))
          .collect(Collectors.toSet());
    }
    return Collections.emptySet();
  }

  @Override
  public ArNodeProxy createProxy() {
    return new ArEntryNodeProxy(this);
  }
}
