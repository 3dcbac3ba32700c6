/*
 * Wraps a node that Graph.addEdgeToUnknownNode records as an edge target.
 */
package com.soltavex.analysis.reachability.graph;

public class UnknownNode<T> {
    private T backingNode;

    public UnknownNode(T node) {
        this.backingNode=node;
    }

    public T getBackingNode()
    {
        return backingNode;
    }
}
