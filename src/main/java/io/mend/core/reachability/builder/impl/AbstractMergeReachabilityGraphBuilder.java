package io.mend.core.reachability.builder.impl;

import io.mend.core.exceptions.WithMessages;
import io.mend.core.reachability.builder.interfaces.ReachabilityGraphBuilder;
import io.mend.core.reachability.builder.interfaces.ReachabilitySubtasksSplitter;
import io.mend.core.reachability.builder.util.ReachabilityTask;
import io.mend.core.reachability.model.LocalReachabilityGraph;

import java.util.List;

/**
 * Described a {@link ReachabilityGraphBuilder} that split the reachable graph base on the supplied
 * {@link ReachabilitySubtasksSplitter} and merge the resulting {@link LocalReachabilityGraph}'s
 *
 * @param <T> the root holder for generators for each submodule
 * @param <S> the root holder for the ReachabilityGraphBuilder created by this builder
 */
public abstract class AbstractMergeReachabilityGraphBuilder<T, S>
        implements ReachabilityGraphBuilder<T> {

    /**
     * Get the splitter to use
     *
     * @return the splitter to use
     */
    public abstract ReachabilitySubtasksSplitter<T, S> getSubmoduleSplitter();

    /**
     * The splitter's messages and each task's messages are carried into the result. The merged
     * graph is built from whatever task graphs listMap yields.
     */
    @Override
    public WithMessages<LocalReachabilityGraph> getLocalReachabilityGraph(T root) {
        // The splitter is fetched on every call, so an implementation may return a new splitter
        // each time.
        WithMessages<List<ReachabilityTask<S>>> submoduleTasksWM = getSubmoduleSplitter().splitGraphToSubtasks(root);
        WithMessages<List<LocalReachabilityGraph>> submoduleGraphsWM =
                WithMessages.listMap(submoduleTasksWM, ReachabilityTask::complete);
        // rawMap applies the merge to the list directly, so merging cannot add messages of its
        // own. An empty task list gives an empty graph.
        return submoduleGraphsWM.rawMap(LocalReachabilityGraph::mergeLocalGraphs);
    }

}
