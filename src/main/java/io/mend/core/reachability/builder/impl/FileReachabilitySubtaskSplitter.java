package io.mend.core.reachability.builder.impl;

import io.mend.core.exceptions.WithMessages;
import io.mend.core.reachability.builder.interfaces.FileReachabilityGraphBuilder;
import io.mend.core.reachability.builder.interfaces.ReachabilitySubtasksSplitter;
import io.mend.core.reachability.builder.util.ReachabilityTask;
import io.mend.core.util.filedetection.RelevantFileDetector;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * A {@link ReachabilitySubtasksSplitter} that split the module into sub tasks base on the supplied map between
 * {@link RelevantFileDetector} and {@link FileReachabilityGraphBuilder} handling the files
 */
public class FileReachabilitySubtaskSplitter implements ReachabilitySubtasksSplitter<Path, Path> {

    /**
     * Package-private and not final, so code in the same package can swap the map.
     */
    Map<RelevantFileDetector, FileReachabilityGraphBuilder> graphBuilders;

    /**
     * Create a new instance of the object using the provided generators
     *
     * @param graphBuilders a map the will determine the submodule's used to split the project base on {@link RelevantFileDetector}
     */
    public FileReachabilitySubtaskSplitter(Map<RelevantFileDetector, FileReachabilityGraphBuilder> graphBuilders) {
        this.graphBuilders = graphBuilders;
    }

    /**
     * Each detector finds files on its own; a file matched by two detectors gives two tasks, one
     * per builder.
     */
    @Override
    public WithMessages<List<ReachabilityTask<Path>>> splitGraphToSubtasks(Path root) {
        // Task order follows the map's entry order. The split itself never adds messages.
        List<ReachabilityTask<Path>> tasks = graphBuilders.entrySet().stream().flatMap(
                t -> t.getKey().detectRelevantFiles(root).stream()
                        .map(f -> new ReachabilityTask<>(f, t.getValue()))
        ).toList();
        return WithMessages.of(tasks);
    }
}
