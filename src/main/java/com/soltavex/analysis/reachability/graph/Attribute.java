/*
 * Marker type for values that a graph can attach to edges.
 */
package com.soltavex.analysis.reachability.graph;

public interface Attribute {

}
