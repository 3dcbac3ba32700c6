/*
 * Builds one class graph per root DLL of a dependency, each against the same list of sub-DLLs. It
 * copies the reversed edges and all nodes of every such graph into one target graph.
 */
package com.soltavex.analysis.reachability.dotnet;

import com.soltavex.analysis.reachability.GraphBuilder;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.language.dotnet.DotnetClassGraphUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

public class DotnetClassGraphBuilder implements GraphBuilder<ClassElement> {
    private static final String DEP_FILE_GRAPHS = "depFileGraphs";

    @Override
    public void loadInto(Graph<ClassElement> graph, Dependency dependency) throws InterruptedException, IOException {
        List<Path> subDlls = DotnetClassGraphUtils.getSubDlls(dependency);
        Set<Path> rootDlls = DotnetClassGraphUtils.getRootDlls(dependency);
        // An empty set of root DLLs leaves the graph unchanged; the first failing build stops the
        // loop, and graphs already added stay in place.
        for(Path rootDll: rootDlls) {
            Graph<ClassElement> classGraph = DotnetClassGraphUtils.buildFileGraph(DEP_FILE_GRAPHS, rootDll, subDlls);
            graph.addEdges(classGraph.getReversedEdges());
            graph.addNodes(classGraph.getNodes());
        }
    }
}
