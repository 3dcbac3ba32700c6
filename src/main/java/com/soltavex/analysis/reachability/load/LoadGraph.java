/*
 * Base for graphs that fill themselves from one dependency: load records the artifact's name as
 * metadata, runs the subclass's loadGraph, and only after that marks the graph ready.
 */
package com.soltavex.analysis.reachability.load;

import com.soltavex.analysis.reachability.graph.GraphMetadata;
import com.soltavex.analysis.reachability.graph.MultiMapGraph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.model.Dependency;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LoadGraph<T extends Node> extends MultiMapGraph<T> {

    protected static final Logger logger = LoggerFactory.getLogger(LoadGraph.class);
    protected final Dependency dependency;
    /**
     * Set only when loadGraph returns without throwing; otherwise it stays false.
     */
    protected boolean ready;

    public LoadGraph(Dependency dependency) {
        this.dependency = dependency;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void load() {
        try {
            File artifact = dependency.getArtifact();
            setMetadata(new GraphMetadata(artifact.getName()));
            loadGraph();
            ready = true;
        } catch (Exception e) {
            // Any failure, including a null artifact, is logged and swallowed, so callers see it
            // only through isReady returning false.
            logger.error("Failed to load graph {}", dependency, e);
        }
    }

    protected abstract void loadGraph() throws InterruptedException, IOException;

}
