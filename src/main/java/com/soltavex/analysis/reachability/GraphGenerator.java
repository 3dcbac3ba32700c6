/*
 * Base for generators that return a dependency's graph already loaded through GraphLoader.
 */
package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.model.Dependency;

public abstract class GraphGenerator<T extends Node> {
  public abstract Graph<T> getPreLoaded(Dependency dependency);
}
