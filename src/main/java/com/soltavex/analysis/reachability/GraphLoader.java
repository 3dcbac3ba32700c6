/*
 * Creates a dependency's graph through the factory, loads it, and records how long creation and
 * loading took in milliseconds, logging at debug level before and after.
 */
package com.soltavex.analysis.reachability;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.MultiMapGraph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.model.Dependency;

import java.util.LongSummaryStatistics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphLoader<T extends Node> {
    private static final Logger logger=LoggerFactory.getLogger(GraphLoader.class);
    /**
     * Static, so durations from every loader instance and element type accumulate in one summary.
     */
    private static final LongSummaryStatistics depClassGraphStats=new LongSummaryStatistics();
    protected final GraphFactory<T> graphFactory;
    
    public GraphLoader(final GraphFactory<T> graphFactory){
        this.graphFactory=graphFactory;
    }
    
    public Graph<T> getGraph(final Dependency dependency){
        logger.debug("Loading dependency graph for {}",dependency);
        // The timed span covers both createGraph and load; for example tic 1000 and toc 1250
        // record 250 ms.
        final long tic=System.currentTimeMillis();
        final MultiMapGraph<T> graph=graphFactory.createGraph(dependency);
        graph.load();
        final long toc=System.currentTimeMillis();
        depClassGraphStats.accept(toc-tic);
        logger.debug("Done loading dependency graph in {} ms for {}",toc-tic,dependency);
        return graph;
    }
}
