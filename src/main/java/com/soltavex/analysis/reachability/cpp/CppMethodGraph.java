/*
 * Method graph for one dependency that fills itself from the dependency's path through the C++
 * builder.
 */
package com.soltavex.analysis.reachability.cpp;

import com.soltavex.analysis.reachability.load.LoadGraph;
import com.soltavex.analysis.reachability.model.MethodElement;
import com.soltavex.prioritize.common.model.Dependency;

import java.io.IOException;

public class CppMethodGraph extends LoadGraph<MethodElement> {

    public CppMethodGraph(Dependency dependency) {
        super(dependency);
    }

    @Override
    protected void loadGraph() throws IOException {
        // A new builder adds edges and nodes straight into this graph, using the inherited
        // dependency.
        CppMethodGraphBuilder graphBuilder = new CppMethodGraphBuilder();
        graphBuilder.loadInto(this, dependency);
    }
}
