/*
 * Wraps a path of graph nodes in its own list, copied once at construction, and gives access to
 * the final node.
 */
package com.soltavex.prioritize.common.model.analysis;

import com.soltavex.analysis.reachability.graph.Node;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class Trace<E extends Node> {

    List<E> trace;

    public Trace(List<E> path) {
        trace = new ArrayList<>(path.size()); // Essentially path == trace
        trace.addAll(path);
    }

    public E last() {
        // An empty trace gives index -1, which ArrayList rejects.
        return trace.get(trace.size()-1);
    }
}
