/*
 * Builds a class-level graph for a dependency by passing the stored factory to a new GraphLoader,
 * which creates the graph and loads it before returning.
 */
package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;

public class ClassGraphGenerator extends GraphGenerator<ClassElement> {
  private final GraphFactory<ClassElement> classGraphFactory;

  public ClassGraphGenerator(GraphFactory<ClassElement> classGraphFactory) {
    this.classGraphFactory = classGraphFactory;
  }

  @Override
  public Graph<ClassElement> getPreLoaded(Dependency dependency) {
    // A fresh loader per call; only the factory is kept between calls.
    GraphLoader<ClassElement> graphLoader = new GraphLoader<>(classGraphFactory);
    return graphLoader.getGraph(dependency);
  }
}
