/*
 * Answers whether any source can reach any target by walking incoming edges breadth-first from the
 * targets, comparing each dequeued node with the sources through the node matcher.
 * initWithReadyAnalysisGraph must be called before isReaching, since both fields start null.
 */
package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.analysis.reachability.graph.NodeMatcher;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReachabilityChecker<T extends Node> {
  private final Logger logger = LoggerFactory.getLogger(ReachabilityChecker.class);

  private NodeMatcher<T> nodeMatcher;
  private Graph<T> analysisGraph;

  public void initWithReadyAnalysisGraph(Graph<T> analysisGraph, NodeMatcher<T> nodeMatcher) {
    this.nodeMatcher = nodeMatcher;
    this.analysisGraph = analysisGraph;
  }

  public boolean isReaching(Collection<T> sources, Collection<T> targets) {
    //		The graph is traversed backwards from targets to sources.
    Set<T> visited = new HashSet<>();
    Queue<T> workingList = new LinkedList<>(targets);

    while (!workingList.isEmpty()) {
      T current = workingList.poll();
      visited.add(current);
      // A target that itself matches a source counts as reaching with no edge needed; empty
      // targets give false.
      if (isMatchingAny(sources, current)) {
        return true;
      }
      Collection<T> reverseNeighbours = analysisGraph.getIncomingNeighbors(current);
      for (T n : reverseNeighbours) {
        // Checking the queue as well as the visited set keeps a node from being queued twice, so
        // cycles still end.
        if (!visited.contains(n) && !workingList.contains(n)) {
          workingList.add(n);
        }
      }
    }

    return false;
  }

  private boolean isMatchingAny(Collection<T> sources, T node) {
    return sources.stream().anyMatch(source -> nodeMatcher.isMatch(node, source));
  }
}
