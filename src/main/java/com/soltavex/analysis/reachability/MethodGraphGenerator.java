/*
 * Supplies method-level graphs for a dependency by building a fresh GraphLoader around the
 * injected factory on each request and returning whatever graph it loads.
 */
package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.MethodElement;
import com.soltavex.prioritize.common.model.Dependency;

/**
 * Generates graphs for methods using the provided {@link GraphFactory}
 */
public class MethodGraphGenerator extends GraphGenerator<MethodElement> {
    private final GraphFactory<MethodElement> methodGraphFactory;

    public MethodGraphGenerator(GraphFactory<MethodElement> methodGraphFactory) {
        this.methodGraphFactory = methodGraphFactory;
    }

    @Override
    public Graph<MethodElement> getPreLoaded(Dependency dependency) {
        // A new loader is made per call, so no loader state carries between dependencies; the
        // factory is the only state this class keeps.
        GraphLoader<MethodElement> graphLoader = new GraphLoader<>(methodGraphFactory);
        return graphLoader.getGraph(dependency);
    }
}
