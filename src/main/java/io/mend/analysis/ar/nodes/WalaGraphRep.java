/*
 * Adapts a subgraph to WALA's Graph interface. Node iteration, counting, streaming and membership
 * come from the protected nodes set. Predecessor, successor and edge queries call the abstract
 * getPredecessors and getSuccessors. Every mutating Graph method throws
 * UnsupportedOperationException, so subclasses supply all content. The static factory returns the
 * control-graph subclass, whose elements are pairs of AR nodes, built from a given entry pair.
 */
package io.mend.analysis.ar.nodes;

import com.ibm.wala.util.graph.Graph;

import io.mend.core.util.Pair;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Read-only WALA graph representation of a subgraph within an AR file.
 */
public abstract class WalaGraphRep<T> implements Graph<T>, Serializable {

  private static final long serialVersionUID = 5982869217414604740L;

  public static WalaGraphRep<Pair<ArNode, ArNode>> createWalaControlGraphRep(Pair<ArNode, ArNode> entryEdge) {
    return new WalaControlGraphRep(entryEdge);
  }

  /**
   * Insertion-ordered, so iterator and stream return nodes in the order a subclass added them, and
   * duplicates collapse. Since addNode throws, only subclasses write here.
   */
  protected final Set<T> nodes = new LinkedHashSet<>();

  protected WalaGraphRep() {
  }

  public abstract T getEntryEdge();

  /**
   * Each graph query calls these hooks again and uses only the returned set's iterator, size or
   * contains, so a null return would throw.
   */
  protected abstract Set<T> getPredecessors(T element);

  protected abstract Set<T> getSuccessors(T element);

  @Override
  public Iterator<T> getPredNodes(T n) {
    return getPredecessors(n).iterator();
  }

  @Override
  public int getPredNodeCount(T n) {
    return getPredecessors(n).size();
  }

  @Override
  public Iterator<T> getSuccNodes(T n) {
    return getSuccessors(n).iterator();
  }

  @Override
  public int getSuccNodeCount(T n) {
    return getSuccessors(n).size();
  }

  /**
   * Answered from src's successors only; dst's predecessors are not consulted, so the two hooks
   * must agree for results to match.
   */
  @Override
  public boolean hasEdge(T src, T dst) {
    return getSuccessors(src).contains(dst);
  }

  @Override
  public Iterator<T> iterator() {
    return nodes.iterator();
  }

  @Override
  public Stream<T> stream() {
    return nodes.stream();
  }

  @Override
  public int getNumberOfNodes() {
    return nodes.size();
  }

  @Override
  public boolean containsNode(T n) {
    return nodes.contains(n);
  }

  @Override
  public void removeNodeAndEdges(T n) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("removeNodeAndEdges");
  }

  @Override
  public void addEdge(T src, T dst) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeEdge(T src, T dst) throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeAllIncidentEdges(T node) throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeIncomingEdges(T node) throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeOutgoingEdges(T node) throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addNode(T n) throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeNode(T n) throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

}
