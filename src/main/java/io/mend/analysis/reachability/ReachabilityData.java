/*
 * Shared state for a reachability analysis: entry points, a directed type graph stored as an
 * adjacency map, a payload per type, and extra file dependencies between relative source paths.
 * The graph map keeps every vertex as a key, including edge targets, so its key set is the vertex
 * set. @Data adds getters, a setter only for the non-final graph field, and equals/hashCode over
 * all fields. Only addAdditionalFileDependency is synchronized.
 */
package io.mend.analysis.reachability;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import lombok.Data;

@Data
public class ReachabilityData {
    /**
     * Contains entry point to reach the other types
     */
    private final Set<ReachabilityTypeCore> reachabilityEntryPoints = new HashSet<>();
    private Map<ReachabilityTypeCore, Set<ReachabilityTypeCore>> typeReachabilityGraph = new HashMap<>();
    private final Map<ReachabilityTypeCore, ReachabilityTypePayload> coreToPayload = new HashMap<>();

    /**
     * Contains a set of file dependencies between a main file and other files required for code reachability analysis
     */
    private final Map<Path, Set<Path>> additionalFileDependenciesWithRelativePaths = new HashMap<>();

    public boolean hasAdditionalFileDependencies(Path relativeOriginalPath) {
        return additionalFileDependenciesWithRelativePaths.containsKey(relativeOriginalPath);
    }

    /**
     * Iterative depth-first search from the given path; the seen set stops cycles. The start path
     * appears in the result only when a cycle leads back to it. Example: with a→{b} and b→{c, a},
     * starting at a yields {b, c, a}.
     */
    public Set<Path> getAdditionalFileDependenciesTransitive(Path relativeOriginalPath) {
        HashSet<Path> result = new HashSet<>();
        Stack<Path> work = new Stack<>();
        HashSet<Path> seen = new HashSet<>();

        work.add(relativeOriginalPath);
        while (!work.isEmpty()) {
            Path currPath = work.pop();
            if (!seen.add(currPath)) {
                continue;
            }
            Set<Path> dependencies = additionalFileDependenciesWithRelativePaths.getOrDefault(currPath, Set.of());
            result.addAll(dependencies);
            work.addAll(dependencies);
        }
        return result;
    }

    /**
     * Synchronized on this object, so concurrent adds are serialized; a repeated target collapses
     * in the inner set.
     */
    public synchronized void addAdditionalFileDependency(Path relativeOriginalSourcePath, Path relativeOriginalTargetPath) {
        additionalFileDependenciesWithRelativePaths.computeIfAbsent(relativeOriginalSourcePath, k -> new HashSet<>())
                .add(relativeOriginalTargetPath);
    }

    /**
     * Returns true only when the vertex is new; an existing vertex keeps its edges.
     */
    public boolean addTypeReachabilityVertex(ReachabilityTypeCore core) {
        if (typeReachabilityGraph.containsKey(core)) {
            return false;
        }
        typeReachabilityGraph.computeIfAbsent(core, x -> new HashSet<>());
        return true;
    }

    /**
     * Registering tgt as well keeps every edge target a key of the graph map.
     */
    public void addTypeReachabilityEdge(ReachabilityTypeCore src, ReachabilityTypeCore tgt) {
        typeReachabilityGraph.computeIfAbsent(src, x -> new HashSet<>()).add(tgt);
        addTypeReachabilityVertex(tgt);
    }

    /**
     * Replaces the map instead of clearing it, so a map or key view obtained earlier still holds
     * the old graph.
     */
    public void resetTypeReachabilityGraph() {
        typeReachabilityGraph = new HashMap<>();
    }

    /**
     * Returns the map's live key view, which shows later additions.
     */
    public Set<ReachabilityTypeCore> getTypeReachabilityVertices() {
        return typeReachabilityGraph.keySet();
    }
}
