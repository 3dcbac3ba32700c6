package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;

/**
 * Each method adds edges or nodes to the given graph in place for one kind of indirect call.
 */
public interface GraphModifier<T extends Node> {
    public void dependencyInjection(Graph<T> graph);

    public void reflection(Graph<T> graph);
}
