/*
 * Creates the multimap graph for a dependency, which GraphLoader then loads and times.
 */
package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.MultiMapGraph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.model.Dependency;

public interface GraphFactory<T extends Node> {
  public MultiMapGraph<T> createGraph(Dependency dependency);
}
