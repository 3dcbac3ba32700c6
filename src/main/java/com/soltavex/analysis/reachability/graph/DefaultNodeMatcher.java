/*
 * Node matcher under which two nodes match only when node1.equals(node2) holds.
 */
package com.soltavex.analysis.reachability.graph;

public class DefaultNodeMatcher<N extends Node> implements NodeMatcher<N> {

    @Override
    public boolean isMatch(N node1, N node2) {
        return node1.equals(node2);
    }
}
