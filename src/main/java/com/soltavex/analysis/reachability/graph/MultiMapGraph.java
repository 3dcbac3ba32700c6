/*
 * Stores a directed graph in three structures that addEdge updates together: a multimap from each
 * target to its sources, a nested map from source to target to attribute, and a node set. Neighbor
 * queries are direct multimap lookups, while getEdgesStream flips entries back to source-to-target
 * order and attaches attributes. contains compares nodes by getValue rather than by the set's
 * equality.
 */
package com.soltavex.analysis.reachability.graph;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Graph that keeps its edges reversed in a multimap (target to sources),
 * with optional {@link Attribute}s stored per edge.
 */
public class MultiMapGraph<T extends Node> extends Graph<T> {

    /**
     * Keyed by target and valued by source; because it is a HashMultimap, adding the same pair
     * twice keeps one entry.
     */
    Multimap<T, T> reversedEdges = HashMultimap.create();

	// TODO: better to use guava table here.
    Map<T, Map<T, Attribute>> edgesToAttribute = new HashMap<>();

    /**
     * Holds every endpoint of an added edge, plus anything passed to addNodes.
     */
    Set<T> nodes = new HashSet<>();

	@Override
    public void addEdge(T source, T target) {
		addEdge(source,target,null);
	}

	@Override
	public void addEdge(T source, T target,Attribute attribute) {
		// Adding to reversed edges
        reversedEdges.put(target, source);

        addNode(source);
        addNode(target);
		// TODO: better to use guava table here.
		if(attribute!=null){
			// Creates the inner map for the source on first use; a later attribute for the same
			// pair replaces the earlier one, and a null attribute stores nothing.
			edgesToAttribute.computeIfAbsent(source,k -> new HashMap<>());
			edgesToAttribute.get(source).put(target,attribute);
		}
	}

    private void addNode(T source) {
        nodes.add(source);
    }

	@Override
    public void removeEdge(T source, T target) {
		reversedEdges.remove(target, source);
	}

	@Override
    public Set<Edge<T>> getReversedEdges() {
        return getEdgesStream().collect(Collectors.toSet());
    }

    @Override
    public Stream<Edge<T>> getEdgesStream() {
        // Lazy: each terminal operation builds new Edge objects and reads attributes at that
        // moment.
        return reversedEdges.entries()
                .stream()
                // To normal edges.
                .map(entry -> {
                    final T source = entry.getValue();
                    final T target = entry.getKey();
                    final Edge<T> edge = new Edge<>(source, target);
                    addAttributes(source,target,edge);
                    return edge;
                });
    }

    private void addAttributes(T source,T target,Edge<T> edge){
		// TODO: better to use guava table here.
    	if(edgesToAttribute.containsKey(source)) {
            // If the source has attributes but none for this target, the inner get returns null,
            // so the edge's attribute is set to null.
            Attribute attribute = edgesToAttribute.get(source).get(target);
            edge.setAttribute(attribute);
        }
	}

	@Override
    public Set<T> getIncomingNeighbors(T vertex) {
		// Copies the multimap's view, so callers may change the result without touching the graph;
		// an unknown vertex gives an empty set.
		return new HashSet<>(reversedEdges.get(vertex));
	}

	@Override
	public boolean contains(T node) {
		// Linear scan over every node, and Objects.equals treats two null values as equal.
		return nodes. //
    			stream(). //
				anyMatch(x -> equalsValue(node, x));
	}

	private boolean equalsValue(T node1, T node2) {
        return Objects.equals(node1.getValue(), node2.getValue());
    }

	@Override
	public Collection<T> getNodes() {
		return nodes;
	}

	@Override
	public void addNodes(Collection<T> nodes) {
		this.nodes.addAll(nodes);
	}

	@Override
	public Attribute getEdgeAttribute(T source, T target) {
		if(edgesToAttribute.containsKey(source)){
			return edgesToAttribute.get(source).get(target);
		}
		return null;
	}

	@Override
	public void clear() {
		reversedEdges.clear();
		edgesToAttribute.clear();
		nodes.clear();
		// Also empties the inherited unknown-node set.
		unknownNodes.clear();
	}

	@Override
	public void addEdges(Set<Edge<T>> edges) {
		// Each edge is re-added by its endpoints alone, with no attribute passed.
		edges.forEach(edge->addEdge(edge.getSource(), edge.getTarget()));
	}

}
