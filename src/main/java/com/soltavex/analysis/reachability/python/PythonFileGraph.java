/*
 * File-level graph for one Python dependency, filled on load by PythonFileGraphBuilder; an
 * IOException from the builder is caught by LoadGraph.load, which leaves the graph not ready.
 */
package com.soltavex.analysis.reachability.python;

import com.soltavex.analysis.reachability.load.LoadGraph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;

import java.io.IOException;

public class PythonFileGraph extends LoadGraph<FileElement> {

    public PythonFileGraph(Dependency dependency) {
        super(dependency);
    }

    @Override
    protected void loadGraph() throws IOException {
        PythonFileGraphBuilder graphBuilder = new PythonFileGraphBuilder();
        graphBuilder.loadInto(this, dependency);
    }

}
