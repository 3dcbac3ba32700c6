/*
 * Base for analyses that are first initialised with graphs and external dependency nodes,
 * optionally with a node matcher, and then asked which sources reach which targets. A default
 * GraphMerger is supplied and can be replaced through its setter.
 */
package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.analysis.reachability.graph.NodeMatcher;

import java.util.Collection;
import java.util.Collections;

public abstract class ReachabilityAnalyser<T extends Node> {

	protected GraphMerger<T> graphMerger = new GraphMerger<>();
	/**
	 * Null until setGraphModifier is called.
	 */
	protected GraphModifier<T> graphModifier;

	/**
	 * Defaults to false, so stopping early has to be turned on through setStopOnFirstReaching.
	 */
	protected boolean stopOnFirstReaching = false;

	public abstract void init(Collection<Graph<T>> graphs, Collection<T> externalDeps);
	public abstract void init(Collection<Graph<T>> graphs, Collection<T> externalDeps,
														NodeMatcher<T> nodeMatcher);

	public abstract Graph<T> getAnalysisGraph();
	public abstract ReachabilityResult<T> getReaching(Collection<T> from, Collection<T> to) throws InterruptedException;

	/**
	 * Wraps each node in a one-element set and delegates to the collection overload.
	 */
	public ReachabilityResult<T> getReaching(T from, T to) throws InterruptedException {
		return getReaching(Collections.singleton(from), Collections.singleton(to));
	}

	public void setGraphMerger(GraphMerger<T> graphMerger) {
		this.graphMerger = graphMerger;
	}

	public void setGraphModifier(GraphModifier<T> graphModifier) {
		this.graphModifier = graphModifier;
	}

	/**
	 *
	 * @param stop whether the analysis should stop on the first reaching result.
	 */
	public void setStopOnFirstReaching(boolean stop) {
		this.stopOnFirstReaching = stop;
	}
}
