/*
 * Creates a new JavaClassGraph for a dependency; the MultiMapGraph return type compiles because
 * that graph type descends from MultiMapGraph.
 */
package com.soltavex.analysis.reachability.java;

import com.soltavex.analysis.reachability.GraphFactory;
import com.soltavex.analysis.reachability.graph.MultiMapGraph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;

public class JavaClassGraphFactory implements GraphFactory<ClassElement> {

    @Override
    public MultiMapGraph<ClassElement> createGraph(Dependency dependency) {
        return new JavaClassGraph(dependency);
    }
}
