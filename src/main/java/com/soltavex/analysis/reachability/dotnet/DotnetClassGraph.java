/*
 * Graph of class elements for one dependency; its loadGraph hook fills it using
 * DotnetClassGraphBuilder, and may throw IOException or InterruptedException.
 */
package com.soltavex.analysis.reachability.dotnet;

import com.soltavex.analysis.reachability.load.LoadGraph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;

import java.io.IOException;

public class DotnetClassGraph extends LoadGraph<ClassElement> {
    public DotnetClassGraph(Dependency dependency) {
        super(dependency);
    }

    @Override
    protected void loadGraph() throws IOException, InterruptedException {
        DotnetClassGraphBuilder graphBuilder = new DotnetClassGraphBuilder();
        graphBuilder.loadInto(this, dependency);
    }
}
