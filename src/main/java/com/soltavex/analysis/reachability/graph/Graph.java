/*
 * Base for directed graphs of Node values, where subclasses supply the edge storage and create()
 * hands out a MultiMapGraph. Beside the edges, the class keeps a set of UnknownNode wrappers and a
 * metadata object that callers can read and replace. Callers that load lazily can check isReady
 * and call load, which by default report ready and do nothing.
 */
package com.soltavex.analysis.reachability.graph;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

@SuppressWarnings({"NullAway", "UnusedVariable"})
public abstract class Graph<T extends Node> {
	private GraphMetadata metadata;

	public static <T extends Node> Graph<T> create() {
		return new MultiMapGraph<>();
	}

	public abstract void addEdge(T source, T target);

	public abstract void addEdge(T source, T target, Attribute attribute);

	public abstract void removeEdge(T source, T target);

	public abstract Set<Edge<T>> getReversedEdges();

	public abstract Stream<Edge<T>> getEdgesStream();

	public abstract Set<T> getIncomingNeighbors(T vertex);

	public abstract boolean contains(T node);

	public boolean isReady() {
		return true;
	}

	public void load() {
		// optional
	}

	protected Set<UnknownNode<T>> unknownNodes = new HashSet<>();

	// Records a wrapper for the target first, then adds an ordinary edge, so the edge itself is
	// stored like any other.
	public void addEdgeToUnknownNode(T source, T target) {
		final UnknownNode<T> unknownNode = new UnknownNode<>(target);
		unknownNodes.add(unknownNode);
		addEdge(source, target);
	}

	public Set<UnknownNode<T>> getUnknownNodes() {
		return unknownNodes;
	}

	public void removeVirtualNode(UnknownNode<T> virtualNode) {
		unknownNodes.remove(virtualNode);
	}

	public GraphMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(GraphMetadata graphMetadata) {
		this.metadata = graphMetadata;
	}

	public abstract Collection<T> getNodes();

	public abstract void addNodes(Collection<T> nodes);

	public abstract Attribute getEdgeAttribute(T source, T target);

	public abstract void clear();

	// Answers through the target's incoming neighbors, so it works for any subclass that
	// implements getIncomingNeighbors.
	public boolean containsEdge(T source, T target) {
		return getIncomingNeighbors(target).contains(source);
	}

	public abstract void addEdges(Set<Edge<T>> edges);

}
