/*
 * Builds a file graph from a dependency's source root and its child dependencies, then copies that
 * graph's reversed edges and all of its nodes into the given graph.
 */
package com.soltavex.analysis.reachability.cpp;

import com.soltavex.analysis.reachability.GraphBuilder;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.language.cpp.CppFileGraphUtils;

import java.nio.file.Path;
import java.util.List;

public class CppFileGraphBuilder implements GraphBuilder<FileElement> {
    /**
     * Name passed to the file-graph utility for the graphs it builds.
     */
    private static final String DEP_FILE_GRAPHS = "depFileGraphs";

    @Override
    public void loadInto(Graph<FileElement> graph, Dependency dependency) {
        Path srcRoot = CppFileGraphUtils.getSrcPath(dependency);
        List<Dependency> children = dependency.getChildren();
        Graph<FileElement> fileGraph = CppFileGraphUtils.buildFileGraph(DEP_FILE_GRAPHS, srcRoot, children);
        // Edges are reversed, so edge direction here is opposite to the utility graph's. Nodes are
        // added as well, so files with no edges still appear.
        graph.addEdges(fileGraph.getReversedEdges());
        graph.addNodes(fileGraph.getNodes());
    }
}
