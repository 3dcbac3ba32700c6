/*
 * Creates a new DotnetClassGraph for each dependency, exposed as a MultiMapGraph.
 */
package com.soltavex.analysis.reachability.dotnet;

import com.soltavex.analysis.reachability.GraphFactory;
import com.soltavex.analysis.reachability.graph.MultiMapGraph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;

public class DotnetClassGraphFactory implements GraphFactory<ClassElement> {
    @Override
    public MultiMapGraph<ClassElement> createGraph(Dependency dependency) {
        return new DotnetClassGraph(dependency);
    }
}
