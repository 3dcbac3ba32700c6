/*
 * Builds a file-level graph for a dependency by passing the stored factory to a new GraphLoader,
 * which creates and loads the graph before returning it.
 */
package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;

public class FileGraphGenerator extends GraphGenerator<FileElement> {
  private final GraphFactory<FileElement> fileGraphFactory;

  public FileGraphGenerator(GraphFactory<FileElement> fileGraphFactory) {
    this.fileGraphFactory = fileGraphFactory;
  }

  @Override
  public Graph<FileElement> getPreLoaded(Dependency dependency) {
    // Each call gets its own loader; the factory is the only state kept.
    GraphLoader<FileElement> graphLoader = new GraphLoader<>(fileGraphFactory);
    return graphLoader.getGraph(dependency);
  }
}
