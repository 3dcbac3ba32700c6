/*
 * Creates a new C++ method graph for each dependency asked for and returns it as a MultiMapGraph,
 * the type the C++ graph descends from.
 */
package com.soltavex.analysis.reachability.cpp;

import com.soltavex.analysis.reachability.GraphFactory;
import com.soltavex.analysis.reachability.graph.MultiMapGraph;
import com.soltavex.analysis.reachability.model.MethodElement;
import com.soltavex.prioritize.common.model.Dependency;

public class CppMethodGraphFactory implements GraphFactory<MethodElement> {

    @Override
    public MultiMapGraph<MethodElement> createGraph(Dependency dependency) {
        return new CppMethodGraph(dependency);
    }
}
