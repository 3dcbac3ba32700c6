/*
 * Lets JGraphT code walk a project Graph backwards without copying it. Of the methods implemented
 * here, containsVertex, outgoingEdgesOf, getEdgeSource, getEdgeTarget and getEdgeWeight answer,
 * and every other one throws UnsupportedOperationException. A JGraphT algorithm is usable on it
 * only if it needs no more than these calls. outgoingEdgesOf wraps each backing-graph incoming
 * neighbor in the nested Edge, and the source and target getters read those edges back.
 */
package com.soltavex.analysis.reachability.graph;

import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jgrapht.GraphType;
import org.jgrapht.graph.DefaultEdge;

/**
 * Read-only JGraphT view of a {@link Graph} with its edge directions reversed:
 * the outgoing edges of a vertex lead to its incoming neighbors in the backing graph.
 */
public class JgraphtReversedGraphAdapter<N extends Node> implements org.jgrapht.Graph<N, DefaultEdge> {

    /**
     * Kept as a reference and queried on every call, so later changes to the backing graph show
     * through this view.
     */
    private final Graph<N> backingGraph;

    public JgraphtReversedGraphAdapter(Graph<N> backingGraph) {
        this.backingGraph = backingGraph;
    }

    @Override
    public Set<DefaultEdge> getAllEdges(N sourceVertex, N targetVertex) {
        // Each unsupported operation throws rather than returning an empty result, so a caller
        // relying on it fails at once instead of seeing an empty graph.
        throw new UnsupportedOperationException();
    }

    @Override
    public DefaultEdge getEdge(N sourceVertex, N targetVertex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Supplier<N> getVertexSupplier() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Supplier<DefaultEdge> getEdgeSupplier() {
        throw new UnsupportedOperationException();
    }

    @Override
    public DefaultEdge addEdge(N sourceVertex, N targetVertex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addEdge(N sourceVertex, N targetVertex, DefaultEdge defaultEdge) {
        throw new UnsupportedOperationException();
    }

    @Override
    public N addVertex() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addVertex(N n) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsEdge(N sourceVertex, N targetVertex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsEdge(DefaultEdge defaultEdge) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsVertex(N n) {
        // Membership comes from the backing graph's contains, so it follows whatever matching that
        // graph uses.
        return backingGraph.contains(n);
    }

    @Override
    public Set<DefaultEdge> edgeSet() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int degreeOf(N vertex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<DefaultEdge> edgesOf(N vertex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int inDegreeOf(N vertex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<DefaultEdge> incomingEdgesOf(N vertex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int outDegreeOf(N vertex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<DefaultEdge> outgoingEdgesOf(N vertex) {
        // Example: if the backing graph holds A->C and B->C, the incoming neighbors of C are {A,
        // B} and the result holds C->A and C->B, so following outgoing edges from C reaches the
        // nodes that lead into C. When the backing graph reports no incoming neighbors, the set is
        // empty.
        final Set<N> backingGraphIncomingNeighbors = backingGraph.getIncomingNeighbors(vertex);
        // New Edge objects are built on each call, so the same pair yields different edge
        // instances from one call to the next.
        return backingGraphIncomingNeighbors
                .stream()
                .map(incoming -> new Edge(vertex, incoming))
                .collect(Collectors.toSet());
    }

    @Override
    public boolean removeAllEdges(Collection<? extends DefaultEdge> edges) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<DefaultEdge> removeAllEdges(N sourceVertex, N targetVertex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAllVertices(Collection<? extends N> vertices) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DefaultEdge removeEdge(N sourceVertex, N targetVertex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeEdge(DefaultEdge defaultEdge) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeVertex(N n) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<N> vertexSet() {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unchecked")
    @Override
    public N getEdgeSource(DefaultEdge defaultEdge) {
        // Accepts only edges created by outgoingEdgesOf; any other DefaultEdge fails the cast with
        // ClassCastException. The unchecked cast to N holds because those edges are built from N
        // vertices.
        return (N) ((Edge) defaultEdge).source;
    }

    @SuppressWarnings("unchecked")
    @Override
    public N getEdgeTarget(DefaultEdge defaultEdge) {
        // Same cast as getEdgeSource; for an edge from outgoingEdgesOf(C), this is an incoming
        // neighbor of C in the backing graph.
        return (N) ((Edge) defaultEdge).target;
    }

    @Override
    public GraphType getType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getEdgeWeight(DefaultEdge defaultEdge) {
        // Every edge reports weight zero, and the argument is not inspected.
        return 0;
    }

    @Override
    public void setEdgeWeight(DefaultEdge defaultEdge, double weight) {
        throw new UnsupportedOperationException();
    }

    // Backdoor to abusing the DefaultEdge implementation.
    // Maintaining same reference interface of extending JGraphT DefaultEdge
    // that hides source and target.
    static class Edge extends DefaultEdge {
        /**
         * Typed as Object to match the Object return type of the overridden DefaultEdge getters;
         * the adapter casts back to N when reading.
         */
        private Object source;
        private Object target;

        /**
         * s is the vertex whose outgoing edges are being listed, and t is one of its backing-graph
         * incoming neighbors.
         */
        Edge(Object s,Object t) {
            source=s;
            target=t;
        }

        @Override
        protected Object getSource() {
            return source;
        }

        @Override
        protected Object getTarget() {
            return target;
        }
    }
}
