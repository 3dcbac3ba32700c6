package io.mend.core.reachability.builder.interfaces;

import io.mend.core.exceptions.WithMessages;
import io.mend.core.reachability.model.LocalReachabilityGraph;

/**
 * Defined an object  that creates {@link LocalReachabilityGraph}
 * @param <T> The type of data that is given to handle to the builder (usually a tree or a path)
 */
public interface ReachabilityGraphBuilder<T> {
    /**
     * Get the local reachability graph
     *
     * @param root the input to handle by the builder
     * @return the local reachability graph
     */
    WithMessages<LocalReachabilityGraph> getLocalReachabilityGraph(T root);
}
