/*
 * Mutable assignment node holding left and right operand nodes and an import flag. Constructors
 * derive the source range from the non-null operands unless one is passed explicitly.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import com.google.common.collect.Lists;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.proxy.ArAssignmentProxy;
import io.mend.core.parser.mapping.ArRange;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ArAssignmentImpl extends ArCfgNodeImpl implements ArAssignment {

  private static final long serialVersionUID = 8915057336525189903L;

  private ArNode lhs;
  private ArNode rhs;
  @Getter
  private boolean importAssignment;

  public ArAssignmentImpl() {
  }

  public ArAssignmentImpl(ArNode lhs, ArNode rhs) {
    this(lhs, rhs, false);
  }

  /**
   * If both sides are present, the range is lhs's range unified with rhs's. With one side it is
   * that side's range, and with neither no range is set here.
   */
  public ArAssignmentImpl(ArNode lhs, ArNode rhs, boolean importAssignment) {
    this();
    this.lhs = lhs;
    this.rhs = rhs;
    this.importAssignment = importAssignment;
    if (lhs != null && rhs != null) {
      setArRange(lhs.getArRange().unify(rhs.getArRange()));
    } else if (lhs != null) {
      setArRange(lhs.getArRange());
    } else if (rhs != null) {
      setArRange(rhs.getArRange());
    }
  }

  public ArAssignmentImpl(ArNode lhs, ArNode rhs, ArRange arRange) {
    this(lhs, rhs, arRange, false);
  }

  /**
   * The explicit range is set last and replaces the one derived from the operands.
   */
  public ArAssignmentImpl(ArNode lhs, ArNode rhs, ArRange arRange, boolean importAssignment) {
    this(lhs, rhs, importAssignment);
    setArRange(arRange);
  }

  @Override
  public ArNode getLhs() {
  	// A null side is logged with the class name and the AR file's path, then returned unchanged.
  	if(lhs == null) {
  		log.warn("Concurrency: lhs is null for Object: {}. File: {}",this.getClass().getSimpleName(),this.getArFileOrNull().getFilepath());
    }
    return lhs;
  }

  @Override
  public ArNode getRhs() {
		if(rhs == null) {
			log.warn("Concurrency: rhs is null for Object: {}. File: {}",this.getClass().getSimpleName(),this.getArFileOrNull().getFilepath());
		}
    return rhs;
  }

  @Override
  public void setLhs(ArNode lhs) {
    // The check runs only with assertions enabled; otherwise any node, or null, is stored.
    assert (lhs == null || lhs instanceof ArNodeImpl);
    this.lhs = lhs;
  }

  @Override
  public void setRhs(ArNode rhs) {
    assert (rhs == null || rhs instanceof ArNodeImpl);
    this.rhs = rhs;
  }

  @Override
  public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
    return visitor.visit(this, data);
  }

  @Override
  public List<ArNode> getChildren() {
    // Fixed order: lhs then rhs. A side left null appears as a null entry.
    return Lists.newArrayList(lhs, rhs);
  }

  @Override
  public Set<String> getReadIdentifiersOrMemberNames(boolean onlyIdentifiers) {
    // Joins rhs's read names with the identifier name when lhs is a member expression on an
    // identifier. For x.m = y the result is y's reads plus x, since writing a member reads its
    // object. rhs must be non-null.
    return mkUnion(rhs.getReadIdentifiersOrMemberNames(onlyIdentifiers),
      lhs instanceof ArMemberExpression me && me.getObject() instanceof ArIdentifier lhsMeObjectIdent
        ? Set.of(lhsMeObjectIdent.getName()) : Set.of());
  }

  /**
   * Returns one input itself when the other is empty, avoiding a copy; otherwise returns a new
   * sorted TreeSet holding both.
   */
  private static Set<String> mkUnion(Set<String> s1, Set<String> s2) {
    if (s1.isEmpty()) return s2;
    if (s2.isEmpty()) return s1;
    TreeSet<String> result = new TreeSet<>(s1);
    result.addAll(s2);
    return result;
  }

  @Override
  public ArNodeProxy createProxy() {
    return new ArAssignmentProxy(this);
  }
}
