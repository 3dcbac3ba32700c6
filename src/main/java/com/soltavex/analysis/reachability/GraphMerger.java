/*
 * Combines several graphs into one new aggregating graph, then links dangling references. Each
 * graph that is ready, or becomes ready after one load(), has its nodes, edges and unknown nodes
 * copied in; graphs that still are not ready are logged and skipped. Resolution then runs once
 * over the whole result.
 */
package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.DefaultNodeMatcher;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.GraphMetadata;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.analysis.reachability.graph.NodeMatcher;
import com.soltavex.analysis.reachability.graph.UnknownNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphMerger<T extends Node> {
  private final Logger logger = LoggerFactory.getLogger(GraphMerger.class);

  /**
   * Copies nodes first, then edges with their attributes, then unknown nodes; resolution is left
   * until every graph is in, since a matching node may come from a later graph.
   */
  protected void mergeInto(Graph<T> g1, Graph<T> g2) {
    g1.addNodes(g2.getNodes());

    g2.getEdgesStream()
        .forEach(
            e -> {
              // Unknown Nodes are handled into the base collection with substitutions
              // after all nodes edges have been added.
              g1.addEdge(e.getSource(), e.getTarget(), e.getAttribute());
            });

    // Capture external nodes for resolution after all nodes have been added.
    g1.getUnknownNodes().addAll(g2.getUnknownNodes());
  }

  /**
   * For each unknown node, finds every node in the graph that the matcher pairs with its backing
   * node B, and adds an edge from each incoming neighbour of B to each match; with neighbours A
   * and C and matches M1 and M2, edges A-M1, A-M2, C-M1 and C-M2 are added.
   */
  private void resolveUnknownNodes(final Graph<T> graph, final NodeMatcher<T> nodeMatcher) {
    logger.debug("Resolving {} unknown nodes", graph.getUnknownNodes().size());

    for (final UnknownNode<T> externalNode : graph.getUnknownNodes()) {
      final T backingNode = externalNode.getBackingNode();

      graph.getNodes().stream()
          .filter(n -> nodeMatcher.isMatch(backingNode, n))
          .forEach(
              matchingNode -> {
                for (final T incomingNode : graph.getIncomingNeighbors(backingNode)) {
                  graph.addEdge(incomingNode, matchingNode);
                }
              });
    }
  }

  /**
   * Resolves unknown nodes with a DefaultNodeMatcher.
   */
  public Graph<T> merge(Collection<Graph<T>> graphs) {
    return merge(graphs, new DefaultNodeMatcher<>());
  }

  public Graph<T> merge(Collection<Graph<T>> graphs, NodeMatcher<T> nodeMatcher) {
    logger.info("Merging {} graphs", graphs.size());
    Graph<T> merged = Graph.create();
    merged.setMetadata(new GraphMetadata("Aggregating Graph"));
    // Only its size is read, as the progress count in the debug log.
    Set<Graph<T>> mergedGraphs = new HashSet<>();
    for (Graph<T> graph : graphs) {
      // A graph that is not ready gets one load attempt; readiness is checked again afterwards.
      if (!graph.isReady()) {
        graph.load();
      }
      if (graph.isReady()) {
        logGraphMerge(merged, graph, mergedGraphs.size(), graphs.size());
        mergeInto(merged, graph);
        mergedGraphs.add(graph);
      } else {
        logNotReadyUnmerged(graph);
      }
    }

    resolveUnknownNodes(merged, nodeMatcher);

    return merged;
  }

  private void logNotReadyUnmerged(Graph<T> unmerged) {
    String name = getGraphName(unmerged);
    logger.error("Could not merge {} as it is not ready (failed to load graph)", name);
  }

  private void logGraphMerge(Graph<T> g1, Graph<T> g2, int progress, int total) {
    String g1Name = getGraphName(g1);
    String g2Name = getGraphName(g2);
    logger.debug("{}/{} Merging {} into {}", progress, total, g2Name, g1Name);
  }

  /**
   * Gives null when the graph has no metadata.
   */
  private String getGraphName(Graph<T> graph) {
    GraphMetadata g1Metadata = graph.getMetadata();
    return (g1Metadata != null) ? g1Metadata.toString() : null;
  }
}
