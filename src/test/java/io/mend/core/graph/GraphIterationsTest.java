/*
 * Checks breadth-first and depth-first search over a four-node graph, given as a neighbour
 * function, with a cycle back to a. Each search is set up through chained setters, and iterate
 * then returns an exploration holding the visit order, the parent tree and the leaves.
 */
package io.mend.core.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class GraphIterationsTest {

    // a -> b, c; b -> d; c -> d; d -> a
    private static final Map<String, List<String>> EDGES = Map.of(
            "a", List.of("b", "c"), "b", List.of("d"), "c", List.of("d"), "d", List.of("a"));
    /**
     * A node with no entry in the map has no neighbours.
     */
    private static final Function<String, Iterable<String>> NEIGHBOURS = n -> EDGES.getOrDefault(n, List.of());

    @Test
    void bfsAndDfsVisitEachNodeOnce() {
        List<String> edges = new ArrayList<>();
        GraphIterator.GraphExploration<String> bfs = GraphIterations.bfs(NEIGHBOURS)
                .setOnEdge((from, to) -> edges.add(from + to)).iterate("a");
        assertEquals(List.of("a", "b", "c", "d"), bfs.visitedByOrder());
        // d's parent is b because b is expanded before c. The start node has no parent.
        assertEquals(Map.of("b", "a", "c", "a", "d", "b"), bfs.parentTree());
        // The leaves are the visited nodes that never became a parent: c and d.
        assertEquals(Set.of("c", "d"), bfs.leaves());
        // The edge callback sees every edge, including cd, which leads to an already visited node,
        // and the cycle edge da.
        assertEquals(List.of("ab", "ac", "bd", "cd", "da"), edges);

        // Depth-first search goes to c before b, which fits neighbours being pushed on a stack and
        // popped last-first.
        assertEquals(List.of("a", "c", "d", "b"), GraphIterations.dfs(NEIGHBOURS).iterate("a").visitedByOrder());
    }

    @Test
    void stoppingPredicateAndDepthLimitCutTheSearch() {
        // The stopping nodes are visited but not expanded, so d is never reached.
        assertEquals(List.of("a", "b", "c"),
                GraphIterations.bfs(NEIGHBOURS).setStoppingPredicate(n -> n.equals("b") || n.equals("c"))
                        .iterate("a").visitedByOrder());
        // A limit of 1 keeps only the nodes one edge away from a.
        assertEquals(List.of("a", "b", "c"),
                GraphIterations.bfs(NEIGHBOURS).setBfsSearchLimit(1).iterate("a").visitedByOrder());
        assertEquals(List.of("a", "b", "c", "d"), GraphIterations.bfs(NEIGHBOURS).findAllNodesStartingFrom("a"));
    }
}
