package io.mend.core.reachability.builder.util;

import io.mend.core.exceptions.WithMessages;
import io.mend.core.reachability.builder.interfaces.ReachabilityGraphBuilder;
import io.mend.core.reachability.model.LocalReachabilityGraph;

import lombok.Getter;

/**
 * A task ({@link ReachabilityGraphBuilder}) that handle the generation of a reachability submodule
 * (used to split the module into generation subtask)
 */
@Getter
public class ReachabilityTask<T> {

    private final T root;

    /**
     * Stored with a wildcard, yet the constructor only accepts a builder of exactly T.
     */
    private final ReachabilityGraphBuilder<? super T> graphBuilder;

    /**
     * Creates a new instance of the object
     * @param root       the task root that the genrator will parse
     * @param graphBuilder the genrator the will create the graph from the root
     */
    public ReachabilityTask(T root,
                         ReachabilityGraphBuilder<T> graphBuilder){
        this.root = root;
        this.graphBuilder = graphBuilder;
    }

    /**
     * Create the local reachability graph for this module
     *
     * @return the local reachability graph
     */
    public WithMessages<LocalReachabilityGraph> complete(){
        // Each call runs the builder again; the result is not cached.
        return graphBuilder.getLocalReachabilityGraph(root);
    }
}
