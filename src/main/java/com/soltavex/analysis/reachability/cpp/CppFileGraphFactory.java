/*
 * Creates a new CppFileGraph for each dependency, exposed as a MultiMapGraph.
 */
package com.soltavex.analysis.reachability.cpp;

import com.soltavex.analysis.reachability.GraphFactory;
import com.soltavex.analysis.reachability.graph.MultiMapGraph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;

public class CppFileGraphFactory implements GraphFactory<FileElement> {
    @Override
    public MultiMapGraph<FileElement> createGraph(Dependency dependency) {
        return new CppFileGraph(dependency);
    }
}
