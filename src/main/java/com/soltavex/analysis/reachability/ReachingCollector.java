/*
 * Finds which source nodes can reach each target node in one merged graph, and records a shortest
 * path from each such source to its target. Call init first: it applies the optional graph
 * modifier to each input graph, merges them using the node matcher, modifies the merged graph
 * again, and wraps it in a reversed JGraphT view. getReaching then searches backward from targets
 * in parallel batches, collecting nodes that match a source. It rebuilds each path with Dijkstra
 * on the reversed view and flips it so the path runs from source to target.
 */
package com.soltavex.analysis.reachability;

import com.google.common.collect.Lists;
import com.soltavex.analysis.reachability.graph.DefaultNodeMatcher;
import com.soltavex.analysis.reachability.graph.JgraphtReversedGraphAdapter;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.analysis.reachability.graph.NodeMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;
import org.jgrapht.graph.DefaultEdge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReachingCollector<T extends Node> extends ReachabilityAnalyser<T> {
    private final Logger logger = LoggerFactory.getLogger(ReachingCollector.class);
    /**
     * Built over analysisGraph at the end of init, so it reflects the merged and post-modified
     * graph; Dijkstra searches it from target toward source.
     */
    private Graph<T, DefaultEdge> reverseGraph;
    /**
     * Decides whether a graph node counts as one of the requested sources; the same matcher is
     * also used to merge graphs.
     */
    private NodeMatcher<T> nodeMatcher;
    private com.soltavex.analysis.reachability.graph.Graph<T> analysisGraph;

    /**
     * Uses DefaultNodeMatcher, so callers that need another notion of node identity must use the
     * three-argument overload.
     */
    @Override
    public void init(Collection<com.soltavex.analysis.reachability.graph.Graph<T>> graphs, Collection<T> targets) {
        logger.debug("Using default node matcher for source nodes");
        init(graphs, targets, new DefaultNodeMatcher<>());
    }

    @Override
    public void init(Collection<com.soltavex.analysis.reachability.graph.Graph<T>> graphs, Collection<T> targets, NodeMatcher<T> nodeMatcher) {
        this.nodeMatcher = nodeMatcher;
        logger.info("Pre-merge graph modifier");
        // Each input graph is modified before merging, and the merged graph is modified after it;
        // both steps are skipped when graphModifier is null.
        graphs.forEach(this::preMergeGraphModifier);
        logger.info("Merging graphs");
        analysisGraph = graphMerger.merge(graphs, nodeMatcher);
        logger.info("Post-merge graph modifier");
        postMergeGraphModifier(analysisGraph);
        // Built last so that the reversed view wraps the final merged graph.
        reverseGraph = new JgraphtReversedGraphAdapter<>(analysisGraph);
        logger.info("Initialized reachability analysis");
    }

    @Override
    public com.soltavex.analysis.reachability.graph.Graph<T> getAnalysisGraph() {
        return analysisGraph;
    }

    private void preMergeGraphModifier(com.soltavex.analysis.reachability.graph.Graph<T> graph) {
        if (graphModifier != null) {
            graphModifier.reflection(graph);
        }
    }

    private void postMergeGraphModifier(com.soltavex.analysis.reachability.graph.Graph<T> graph) {
        if (graphModifier != null) {
            graphModifier.dependencyInjection(graph);
        }
    }

    /**
     * Breadth-first search over incoming edges from the target; returns every visited node,
     * including the target itself, that matches any source. The result is empty when the target is
     * absent from the graph. Example: with edges A->B->T and sources {A}, T is polled first, then
     * B, then A, giving {A}.
     */
    private Set<T> getReachingSources(com.soltavex.analysis.reachability.graph.Graph<T> graph, T target, Collection<T> sources) {
        Set<T> reaching = new HashSet<>();
        Set<T> visited = new HashSet<>();
        if (graph.contains(target)) {
            Queue<T> workingList = new LinkedList<>(Collections.singleton(target));

            while(!workingList.isEmpty()) {
                T current = workingList.poll();
                visited.add(current);

                if (isMatchingAny(sources, current)) {
                    reaching.add(current);
                    // The break leaves the whole search, so with stopOnFirstReaching the set holds
                    // at most one source, namely the nearest match in breadth-first order.
                    if (stopOnFirstReaching) break;
                }

                Collection<T> reverseNeighbours = graph.getIncomingNeighbors(current);
                for (T n : reverseNeighbours) {
                    // Skipping both visited and already-queued nodes enqueues each node at most
                    // once, so cycles terminate.
                    if (!visited.contains(n) && !workingList.contains(n)) {
                        workingList.add(n);
                    }
                }
            }
        }
        return reaching;
    }

    /**
     * Splits targets into batches of 100 and runs each batch on a new thread pool, with one task
     * per target, before starting the next batch. For example, 250 targets run as batches of 100,
     * 100 and 50. If a batch does not finish within 15 minutes, the method throws
     * InterruptedException.
     */
    @Override
    public ReachabilityResult<T> getReaching(Collection<T> sources, Collection<T> targets) throws InterruptedException {
        logger.info("Get reaching for {} sources, {} targets", sources.size(), targets.size());
        ReachabilityResult<T> result = new ReachabilityResult<>();
        List<List<T>> partition = Lists.partition(new LinkedList<>(targets), 100);
        for(List<T> subList: partition) {
            ExecutorService executor = Executors.newCachedThreadPool();
            // An exception thrown inside a task is stored in its discarded Future, so that target
            // adds nothing to the result.
            subList.forEach(target -> executor.submit(() -> {
                ReachabilityResult<T> targetResult = getSingleTargetResult(sources, target);
                // Tasks in the batch run concurrently and merge into the same result object, so
                // merging is serialized on it.
                synchronized (result) {
                    result.merge(targetResult);
                }
            }));
            // Shutdown accepts no new tasks but lets the submitted ones finish; awaitTermination
            // blocks until they finish or the timeout expires.
            executor.shutdown();
            boolean terminated = executor.awaitTermination(15, TimeUnit.MINUTES);
            if (!terminated) {
                throw new InterruptedException("getReaching: executor service failed to terminate");
            }
        }
        return result;
    }

    /**
     * Searches from the target, then asks Dijkstra on the reversed view for the shortest path from
     * the target to each reaching source. A new Dijkstra instance is created for each target, so
     * parallel tasks do not share one.
     */
    private ReachabilityResult<T> getSingleTargetResult(Collection<T> sources, T target) {
        ReachabilityResult<T> targetResult = new ReachabilityResult<>();
        Set<T> reachingSources = getReachingSources(analysisGraph, target, sources);
        DijkstraShortestPath<T, DefaultEdge> dijkstraShortestPath = new DijkstraShortestPath<>(reverseGraph);
        for (T reachingSource : reachingSources) {
            GraphPath<T, DefaultEdge> path = dijkstraShortestPath.getPath(target, reachingSource);
            targetResult.addSourceTarget(reachingSource, target);
            targetResult.addPath(reachingSource, target, reversePath(path));
        }
        return targetResult;
    }

    private boolean isMatchingAny(Collection<T> sources, T node) {
        // The graph node is passed first and the requested source second.
        return sources.stream().anyMatch(source -> nodeMatcher.isMatch(node, source));
    }

    /**
     * Copies the vertex list before reversing it, so the path object is left unchanged. Example:
     * [T, B, A] becomes [A, B, T].
     */
    private List<T> reversePath(GraphPath<T, DefaultEdge> path) {
        List<T> pathCopy = new ArrayList<>(path.getVertexList());
        Collections.reverse(pathCopy);
        return pathCopy;
    }

}
