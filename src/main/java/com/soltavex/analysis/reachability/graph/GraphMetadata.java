/*
 * Holds a graph's name, which toString returns as is, so logs show just that name.
 */
package com.soltavex.analysis.reachability.graph;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Names a graph in logs.
 */
@Data
@AllArgsConstructor
public class GraphMetadata {

    private String name;

    @Override
    public String toString() {
        return name;
    }
}
