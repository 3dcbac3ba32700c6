/*
 * Stores an annotation's identifier and argument list, exposed through Lombok-generated getters.
 * The constructor derives the node's source range. Visitor dispatch and proxy creation route to
 * annotation-specific overloads.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import com.google.common.collect.Lists;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArAnnotation;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.proxy.ArAnnotationProxy;
import io.mend.core.parser.mapping.ArRange;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class ArAnnotationImpl extends ArCfgNodeImpl implements ArAnnotation{

  private static final long serialVersionUID = -4944951994777525479L;

  private final ArIdentifier identifier;
  private final List<ArNode> arguments;

  /**
   * The range starts as the identifier's and is widened by unify with each argument's range in
   * list order, so with no arguments it equals the identifier's range. The list is stored as
   * given, not copied, and identifier must be non-null.
   */
  public ArAnnotationImpl(ArIdentifier identifier, List<ArNode> arguments) {
    this.identifier = identifier;
    this.arguments = arguments;
    ArRange arRange = identifier.getArRange();
    for (ArNode arg: arguments) {
      arRange = arRange.unify(arg.getArRange());
    }
    setArRange(arRange);
  }

  @Override
  public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
    return visitor.visit(this, data);
  }

  @Override
  public List<ArNode> getChildren() {
    // A fresh list with arguments first and the identifier last, so changing it leaves the stored
    // arguments untouched.
    ArrayList<ArNode> res = Lists.newArrayList(arguments);
    res.add(identifier);
    return res;
  }

  @Override
  public ArNodeProxy createProxy() {
    return new ArAnnotationProxy(this);
  }
}
