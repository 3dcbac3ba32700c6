/*
 * Builds a symbol graph from the dependency's path and copies its edges, reversed, and its nodes
 * into the target graph passed in.
 */
package com.soltavex.analysis.reachability.cpp;

import com.soltavex.analysis.reachability.GraphBuilder;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.MethodElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.language.cpp.CppBinaryGraphBuilder;

import java.io.IOException;
import java.nio.file.Path;

public class CppMethodGraphBuilder implements GraphBuilder<MethodElement> {

    private static final String DASH = "-";

    @Override
    public void loadInto(Graph<MethodElement> graph, Dependency dependency)
            throws IOException {
        Path binaryRoot = dependency.getPath();
        CppBinaryGraphBuilder builder = new CppBinaryGraphBuilder();
        // Name and version are joined with a dash, so name "foo" and version "1.0" give the prefix
        // "foo-1.0".
        String prefix = dependency.getName() + DASH + dependency.getVersion();
        Graph<MethodElement> symbolGraph = builder.buildGraph(binaryRoot, prefix);
        // Reversed edges are copied, so each edge in the target points the other way from the
        // symbol graph.
        graph.addEdges(symbolGraph.getReversedEdges());
        graph.addNodes(symbolGraph.getNodes());
    }
}
