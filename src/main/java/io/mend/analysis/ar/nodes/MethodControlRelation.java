/*
 * Builds, from a method's entry node, a graph whose vertices are control edges (predecessor, node)
 * and computes WALA dominators and dominance frontiers over it. The entry node's self-edge (entry,
 * entry) is the root, so the real entry node has a single edge to be dominated from.
 */
package io.mend.analysis.ar.nodes;

import com.google.common.collect.Sets;
import com.ibm.wala.util.graph.Graph;
import com.ibm.wala.util.graph.dominators.DominanceFrontiers;

import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.core.util.Pair;

import java.util.Set;

public class MethodControlRelation {

  private final Graph<Pair<ArNode, ArNode>> graph;
  private final DominanceFrontiers<Pair<ArNode, ArNode>> dominanceFrontiers;

  public static MethodControlRelation createMethodControlRelation(ArEntryNode entryNode) {

    final Pair<ArNode, ArNode> entryEdge = Pair.of(entryNode, entryNode);
    final WalaGraphRep<Pair<ArNode, ArNode>> graph = WalaGraphRep.createWalaControlGraphRep(entryEdge);
    return new MethodControlRelation(graph, graph.getEntryEdge());
  }

  private MethodControlRelation(Graph<Pair<ArNode, ArNode>> graph, Pair<ArNode, ArNode> rootEdge) {
    this.graph = graph;
    this.dominanceFrontiers = new DominanceFrontiers<>(graph, rootEdge);
  }

  public Graph<Pair<ArNode, ArNode>> getDominatorTree() {
    return dominanceFrontiers.dominatorTree();
  }

  public DominanceFrontiers<Pair<ArNode, ArNode>> getDominatorsFrontiers() {
    return this.dominanceFrontiers;
  }

  public Graph<Pair<ArNode, ArNode>> getGraph() {
    return graph;
  }

  public boolean isDominatedBy(Pair<ArNode, ArNode> edge, Pair<ArNode, ArNode> possibleDominator) {

    // Edges whose source nodes lie in different containing types answer false before WALA is
    // consulted.
    return edge.first.getContainingType().equals(possibleDominator.first.getContainingType())
      && this.dominanceFrontiers.isDominatedBy(edge,possibleDominator);
  }

  public Set<Pair<ArNode, ArNode>> getDominanceFrontier(Pair<ArNode, ArNode> edge) {
    // Returns a fresh HashSet, so callers can change it without touching the frontier data.
    return Sets.newHashSet(this.dominanceFrontiers.getDominanceFrontier(edge));
  }
}
