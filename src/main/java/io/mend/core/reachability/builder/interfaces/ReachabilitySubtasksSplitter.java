package io.mend.core.reachability.builder.interfaces;

import io.mend.core.exceptions.WithMessages;
import io.mend.core.reachability.builder.util.ReachabilityTask;

import java.util.List;

/**
 * A define a split mechanism to split a module into tasks of handling modules portions
 * (e.g. separate the module into file sets, separate a file into different classes)
 * @param <T> the type of data that is given as input for the spitter
 * @param <S> the type of data that is given as input for creating the submodule's graph
 */
public interface ReachabilitySubtasksSplitter<T, S> {

    /**
     * Split the graph to different submodule generation tasks
     *
     * @param root the root to handle
     * @return a list of submodule graph generation tasks
     */
    WithMessages<List<ReachabilityTask<S>>> splitGraphToSubtasks(T root);

}
