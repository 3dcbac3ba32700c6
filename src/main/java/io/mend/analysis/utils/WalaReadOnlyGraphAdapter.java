/*
 * Exposes a graph reached from one root as a read-only WALA Graph so that WALA algorithms can run
 * on it. The factory walks the graph once by depth-first search, collecting each node reached and
 * recording each edge both forward and reversed. Later queries only read these maps and the node
 * set, and every mutating method throws UnsupportedOperationException.
 */
package io.mend.analysis.utils;

import com.google.common.collect.Iterables;
import com.ibm.wala.util.graph.Graph;

import io.mend.core.graph.GraphIterations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Wrap a DAG in {@link com.ibm.wala.util.graph.Graph Wala Graph} for reuse in wala algorithms.
 *
 * @param <T> graph node
 */
public class WalaReadOnlyGraphAdapter<T> implements Graph<T> {

    /**
     * Adjacency lists keyed by source and by target; a node without outgoing or incoming edges has
     * no entry here, which get turns into an empty iterable.
     */
    private final Map<T, ? extends Iterable<T>> edges, reversedEdges;
    private final Set<T> nodes;

    /**
     * Only nodes reachable from root through successors end up in the graph, and successors is not
     * consulted again after this call.
     */
    public static <T> WalaReadOnlyGraphAdapter<T> create(T root, Function<T, Iterable<T>> successors) {
        Set<T> nodes = new HashSet<>();
        Map<T, List<T>> edges = new HashMap<>();
        Map<T, List<T>> reversedEdges = new HashMap<>();

        GraphIterations.dfs(successors)
                .setOnNewNode(nodes::add)
                .setOnEdge((s, t) -> {
                    // Lists are created on a node's first edge, so targets appear in the order the
                    // search reports the edges.
                    edges.putIfAbsent(s, new ArrayList<>());
                    edges.get(s).add(t);

                    reversedEdges.putIfAbsent(t, new ArrayList<>());
                    reversedEdges.get(t).add(s);
                })
                .iterate(root);

        return new WalaReadOnlyGraphAdapter<>(edges, reversedEdges, nodes);
    }

    private WalaReadOnlyGraphAdapter(Map<T, ? extends Iterable<T>> edges,
            Map<T, ? extends Iterable<T>> reversedEdges,
            Set<T> nodes) {
        this.edges = edges;
        this.reversedEdges = reversedEdges;
        this.nodes = nodes;
    }

    @Override
    public void removeNodeAndEdges(T n) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<T> getPredNodes(T n) {
        // Predecessors come from the reversed map, so a node with no incoming edge yields an empty
        // iterator.
        return get(reversedEdges, n).iterator();
    }

    @Override
    public int getPredNodeCount(T n) {
        // Counts by iterating the stored list; a node not in the graph gives 0 rather than an
        // error.
        return Iterables.size(get(reversedEdges, n));
    }

    @Override
    public Iterator<T> getSuccNodes(T n) {
        return get(edges, n).iterator();
    }

    @Override
    public int getSuccNodeCount(T n) {
        return Iterables.size(get(edges, n));
    }

    @Override
    public void addEdge(T src, T dst) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeEdge(T src, T dst) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeAllIncidentEdges(T node) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeIncomingEdges(T node) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeOutgoingEdges(T node) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasEdge(T src, T dst) {
        // Linear scan of src's successor list; false when src has no outgoing edges or is not in
        // the graph.
        return Iterables.contains(get(edges, src), dst);
    }

    @Override
    public Stream<T> stream() {
        return nodes.stream();
    }

    @Override
    public int getNumberOfNodes() {
        return nodes.size();
    }

    @Override
    public void addNode(T n) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeNode(T n) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("");
    }

    @Override
    public boolean containsNode(T n) {
        return nodes.contains(n);
    }

    /**
     * Returns a new empty HashSet for a missing key instead of null, so callers can iterate and
     * count without checks; the empty set is not stored in the map.
     */
    private static <T> Iterable<T> get(Map<T, ? extends Iterable<T>> map, T key) {
        Iterable<T> iterable = map.get(key);
        if (iterable == null) {
            iterable = new HashSet<>();
        }
        return iterable;
    }
}
