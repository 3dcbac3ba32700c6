package com.soltavex.analysis.reachability.graph;

import lombok.Data;

/**
 * A directed edge between two nodes, with an optional attribute.
 */
@Data
public class Edge<T extends Node> {

    private final T source;
    private final T target;
    private Attribute attribute;

    public boolean hasAttribute() {
        return attribute != null;
    }
}
