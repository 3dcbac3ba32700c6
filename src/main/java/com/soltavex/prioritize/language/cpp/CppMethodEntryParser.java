/*
 * Produces the C++ entry graph for a source tree from a source call graph that CppSourceGraphUtils
 * builds together with the given dependencies. It walks that graph's reversed edges, keeps those
 * with an internal method at either end, and returns them as one graph with "C++ Entry Graph"
 * metadata. The overload without dependencies produces no graphs.
 */
package com.soltavex.prioritize.language.cpp;

import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.GraphMetadata;
import com.soltavex.analysis.reachability.model.MethodElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.parser.EntryParser;
import com.soltavex.prioritize.file.GraphNodeUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class CppMethodEntryParser implements EntryParser<MethodElement> {

	@Override
	public Set<Graph<MethodElement>> parseEntryGraphs(Path srcRoot) {
		// Without dependencies no source graph is built, so the result is an empty mutable set.
		return new HashSet<>();
	}

	@Override
	public Set<Graph<MethodElement>> parseEntryGraphs(Path srcRoot, Collection<Dependency> dependencies) throws IOException, InterruptedException {
		Graph<MethodElement> sourceGraph = CppSourceGraphUtils.buildSourceGraph(srcRoot, dependencies);
		// Reversed edges point from callee to caller; an edge is kept when either end is an
		// internal method according to GraphNodeUtils.
		Set<Edge<MethodElement>> entryEdges = sourceGraph.getReversedEdges().stream()
				.filter(CppMethodEntryParser::isEntryEdge)
				.collect(Collectors.toSet());

		Graph<MethodElement> entryGraph = Graph.create();
		entryGraph.setMetadata(new GraphMetadata("C++ Entry Graph"));
		entryGraph.addEdges(entryEdges);

		// The returned set is immutable and always holds exactly one graph, even when no edge
		// passed the filter.
		return Set.of(entryGraph);
	}

	private static boolean isEntryEdge(Edge<MethodElement> edge) {
		MethodElement source = edge.getSource();
		MethodElement target = edge.getTarget();
		return GraphNodeUtils.isInternal(source) || GraphNodeUtils.isInternal(target);
	}

}
