package com.soltavex.prioritize.common.service.analysis.repositories.dot;

import com.soltavex.analysis.reachability.graph.Node;

/**
 * Builds the node for a value read from a .dot file.
 */
public interface NodeGenerator<T extends Node> {
    /**
     * Lets the reader produce nodes of the caller's type T for each value.
     */
    T get(String value);
}
