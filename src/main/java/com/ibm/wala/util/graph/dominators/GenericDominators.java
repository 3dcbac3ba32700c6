/*
 * Computes dominators for any graph by keeping each node's DominatorInfo in a hash map sized to
 * the graph's node count; the constructor creates that map before calling analyze().
 */
package com.ibm.wala.util.graph.dominators;

import com.ibm.wala.util.collections.HashMapFactory;
import com.ibm.wala.util.graph.Graph;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Dominators for an arbitrary graph, with the per-node info kept in a hash map.
 */
public class GenericDominators<T> extends Dominators<T> {
  private final Map<Object, Dominators<T>.DominatorInfo> infoMap;

  public GenericDominators(Graph<T> G, T root) throws IllegalArgumentException {
    super(G, root);
    infoMap = HashMapFactory.make(G.getNumberOfNodes());
    analyze();
  }

  @Override
  protected Dominators<T>.DominatorInfo getInfo(@Nullable T node) {
    // Creates and stores the info on first lookup, so later calls for the same node return the
    // same object.
    if (!infoMap.containsKey(node)) {
      infoMap.put(node, new DominatorInfo(node));
    }
    return infoMap.get(node);
  }
}
