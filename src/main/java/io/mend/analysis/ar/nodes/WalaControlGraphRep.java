package io.mend.analysis.ar.nodes;

import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.core.graph.GraphIterations;
import io.mend.core.util.Pair;
import io.mend.core.util.SynchronizedCanonifier;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Graph whose vertices are control edges (pred, node); each node is identified by its incoming
 * edges.
 */
public class WalaControlGraphRep extends WalaGraphRep<Pair<ArNode,ArNode>> {

  /**
   * Lookups go through the canonifier so equal pairs map to the same instance the graph stores.
   */
  private final SynchronizedCanonifier<Pair<ArNode, ArNode>> canonifier = new SynchronizedCanonifier<>(); // keeps one unique instance per control edge
  private final Pair<ArNode, ArNode> entryEdge;

  protected WalaControlGraphRep(Pair<ArNode, ArNode> entryEdge) {

    var canonifiedEntryEdge = canonifier.get(entryEdge);
    this.entryEdge = canonifiedEntryEdge;
    // The self edge is registered explicitly because no real successor relation produces it.
    nodes.add(canonifiedEntryEdge);

    collectAllControlEdges(canonifiedEntryEdge.first, nodes, canonifier);
  }

  @Override
  public Pair<ArNode, ArNode> getEntryEdge() {
    return this.entryEdge;
  }

  @Override
  protected Set<Pair<ArNode, ArNode>> getPredecessors(Pair<ArNode, ArNode> controlEdge) {

    var n = controlEdge.first;

    if (n instanceof ArEntryNode) {
      // Only the entry self edge is the root; any other edge leaving the entry points back to it.
      if (n == controlEdge.second) {
        return Set.of(); // the self edge of the entry node has no predecessors
      } else {
        return Set.of(canonifier.get(Pair.of(n, n))); // artificial entry node -> real entry node
      }
    } else {
      return n.getPredecessors().stream().map(pred -> canonifier.get(Pair.of(pred, n))).collect(Collectors.toUnmodifiableSet());
    }
  }

  @Override
  protected Set<Pair<ArNode, ArNode>> getSuccessors(Pair<ArNode, ArNode> controlEdge) {

    var n = controlEdge.second;

    // Successor edges start at the second element, the node this edge enters.
    return n.getSuccessors().stream().map(succ -> canonifier.get(Pair.of(n, succ))).collect(Collectors.toUnmodifiableSet());
  }

  /**
   *
   * In a Wala-like control graph representation each node is represented by an incoming (pred,node) edge.
   * Therefore, collect for each node all edges and register the unique pairs.
   *
   * @param entryNode the entry node of the method
   * @param controlEdgesAccu accumulates all control edges of the entry node
   */
  private static void collectAllControlEdges(
    ArNode entryNode,
    Set<Pair<ArNode, ArNode>> controlEdgesAccu,
    SynchronizedCanonifier<Pair<ArNode, ArNode>> canonifier

  ) {

    // Only nodes reachable from the entry are collected; unreachable nodes contribute no edges.
    List<ArNode> allNodes = GraphIterations.dfs(ArNode::getSuccessors).findAllNodesStartingFrom(entryNode);

    allNodes.forEach(
      n ->
        n.getSuccessors().forEach(
          succ ->
            controlEdgesAccu.add(canonifier.get(Pair.of(n, succ)))
        )
    );
  }
}
