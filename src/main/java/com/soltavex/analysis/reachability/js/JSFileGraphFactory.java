/*
 * Creates a JSFileGraph for a dependency; the graph is returned empty and is filled only when its
 * load method runs.
 */
package com.soltavex.analysis.reachability.js;

import com.soltavex.analysis.reachability.GraphFactory;
import com.soltavex.analysis.reachability.graph.MultiMapGraph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;

public class JSFileGraphFactory implements GraphFactory<FileElement> {

    @Override
    public MultiMapGraph<FileElement> createGraph(Dependency dependency) {
        return new JSFileGraph(dependency);
    }
}
