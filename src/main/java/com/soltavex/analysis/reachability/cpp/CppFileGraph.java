/*
 * Graph of file elements for one dependency; its loadGraph hook fills it using CppFileGraphBuilder
 * and the dependency held by the base class.
 */
package com.soltavex.analysis.reachability.cpp;

import com.soltavex.analysis.reachability.load.LoadGraph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;

public class CppFileGraph extends LoadGraph<FileElement> {
    public CppFileGraph(Dependency dependency) {
        super(dependency);
    }

    @Override
    protected void loadGraph() {
        CppFileGraphBuilder graphBuilder = new CppFileGraphBuilder();
        graphBuilder.loadInto(this, dependency);
    }
}
