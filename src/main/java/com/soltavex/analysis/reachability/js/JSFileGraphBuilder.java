/*
 * Builds a file graph from a JavaScript dependency's module information and merges it into a
 * target graph, with each edge reversed relative to the built graph.
 */
package com.soltavex.analysis.reachability.js;

import com.soltavex.analysis.reachability.GraphBuilder;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.language.js.JSFileGraphUtils;

import io.mend.javascript.core.reachability.model.JavascriptModuleInformation;

import java.io.File;
import java.nio.file.Path;
import java.util.Set;

public class JSFileGraphBuilder implements GraphBuilder<FileElement>  {

    private static final String DEP_FILE_GRAPHS = "depFileGraphs";

    @Override
    public void loadInto(Graph<FileElement> graph, Dependency dependency) {
        File artifact = dependency.getArtifact();
        // The source root is the directory that holds the artifact, so a null artifact, or one
        // with no parent, throws NullPointerException here.
        Path srcRoot = artifact.getParentFile().toPath();
        Set<JavascriptModuleInformation> jsModuleInfos = JSFileGraphUtils.getJSModuleInfos(dependency);
        Graph<FileElement> fileGraph = JSFileGraphUtils.buildFileGraph(DEP_FILE_GRAPHS, srcRoot, jsModuleInfos, false, false);
        // Edges arrive reversed relative to fileGraph; its nodes are then copied as well.
        graph.addEdges(fileGraph.getReversedEdges());
        graph.addNodes(fileGraph.getNodes());
    }

}
