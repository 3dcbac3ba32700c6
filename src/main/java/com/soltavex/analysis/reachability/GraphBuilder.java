/*
 * Contract for filling an existing graph with a dependency's content, which may block or fail with
 * an IOException.
 */
package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.model.Dependency;

import java.io.IOException;

public interface GraphBuilder<T extends Node> {
  void loadInto(Graph<T> target, Dependency dependency) throws InterruptedException, IOException;
}
