/*
 * Loads dependency graphs from DOT files and caches them by coordinates. get(Dependency) checks
 * the cache first, then asks the DOT repository for a file using graphLanguage and graphVersion,
 * converts it, stamps metadata, lets the subclass extend it and caches it. get(Collection) runs
 * that for each dependency, times the batch, and throws once all are tried if any dependency that
 * is not ignored had no graph. configure only forwards the request configuration to the DOT
 * repository.
 */
package com.soltavex.prioritize.common.service.analysis.repositories;

import com.google.common.base.Stopwatch;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.GraphMetadata;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.exception.InvalidDependencyException;
import com.soltavex.prioritize.common.model.Coordinates;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public abstract class GraphRepository<T extends Node> {
    private final static Logger logger = LoggerFactory.getLogger(GraphRepository.class);
    private final DotGraphRepository<T> dotFileRepository;
    private final DotGraphConverter<T> dotGraphConverter;
    /**
     * Keyed by coordinates rather than by the whole dependency, so dependencies with equal
     * coordinates share one graph; only successful loads are stored, so a dependency without a DOT
     * file is looked up again on every call.
     */
    private final Map<Coordinates, Graph<T>> graphCache = new ConcurrentHashMap<>();
    /**
     * Overwritten by every batch get, so it holds only the latest batch's time, and stays zero
     * until the first batch.
     */
    private long buildDepGraphsDurationMillis;

    /**
     * Passed to the DOT repository on every lookup; these stay null unless a subclass sets them.
     */
    protected String graphLanguage;
    protected String graphVersion;

    public GraphRepository(final DotGraphRepository<T> dotFileRepository, final DotGraphConverter<T> converter) {
        this.dotFileRepository = dotFileRepository;
        this.dotGraphConverter = converter;
        this.buildDepGraphsDurationMillis = 0;
    }

    public Graph<T> get(final Dependency dependency) {
        final Coordinates coordinates = dependency.getCoordinates();

        if (graphCache.containsKey(coordinates)) {
            return graphCache.get(coordinates);
        }

        final Path dotFilePath = dotFileRepository.get(dependency, this.graphLanguage, this.graphVersion);

        if (ValidationUtils.isValidPath(dotFilePath)) {
            final Graph<T> graph = dotGraphConverter.importFromDot(dotFilePath);
            // Metadata and extension are applied before caching, so cached graphs come back
            // already extended and extendGraph runs once per coordinates.
            setGraphMetadata(dotFilePath, graph);
            extendGraph(graph, dependency);
            graphCache.put(coordinates, graph);
            return graph;
        }
        logger.warn("Unable to get dot graph for dependency: {}", dependency);
        // A null return is what the batch get counts as an invalid graph unless ignoreValidation
        // accepts the dependency.
        return null;
    }

    private void setGraphMetadata(final Path dotFilePath, final Graph<T> graph) {
        // Only the file name goes into the metadata, not its directory.
        graph.setMetadata(new GraphMetadata(dotFilePath.getFileName().toString()));
    }


    public List<Graph<T>> get(final Collection<Dependency> dependencies) throws InvalidDependencyException {
        final List<Graph<T>> result = new LinkedList<>();

        int invalidGraphs = 0;
        final Stopwatch timer = Stopwatch.createStarted();

        for (final Dependency dependency : dependencies) {
            final Graph<T> graph = get(dependency);

            if (graph != null) {
                result.add(graph);
                continue;
            }
            // Every dependency is still tried, so all valid graphs get loaded and cached; for
            // example five dependencies with two missing graphs, one of them ignored, end with
            // invalidGraphs 1 and an exception, and the result list is dropped.
            if (!ignoreValidation(dependency)) invalidGraphs++;
        }
        // Recorded before the check below, so the duration is kept even when the batch throws.
        this.buildDepGraphsDurationMillis = timer.elapsed().toMillis();

        if (invalidGraphs > 0) {
            throw new InvalidDependencyException("Invalid dependency graphs detected: " + invalidGraphs);
        }

        return result;
    }

    protected abstract boolean ignoreValidation(Dependency dependency);

    protected abstract void extendGraph(final Graph<T> graph, final Dependency dependency);

    public void configure(final PrioritizeRequest.Configuration configuration) {
        this.dotFileRepository.configure(configuration);
    }

    public DotGraphRepository<T> getDotFileRepository() {
        return this.dotFileRepository;
    }

    public long getBuildDepGraphsDurationMillis() {
        return this.buildDepGraphsDurationMillis;
    }
}
