/*
 * File-level graph for one JavaScript dependency, filled on load by JSFileGraphBuilder, which
 * writes its nodes and edges straight into this graph.
 */
package com.soltavex.analysis.reachability.js;

import com.soltavex.analysis.reachability.load.LoadGraph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;

public class JSFileGraph extends LoadGraph<FileElement> {


    public JSFileGraph(Dependency dependency) {
        super(dependency);
    }

    @Override
    protected void loadGraph() {
        JSFileGraphBuilder graphBuilder = new JSFileGraphBuilder();
        graphBuilder.loadInto(this, dependency);
    }

}
