/*
 * Decides whether two graph nodes should be treated as the same.
 */
package com.soltavex.analysis.reachability.graph;

public interface NodeMatcher<N extends Node> {
    boolean isMatch(N node1, N node2);
}
