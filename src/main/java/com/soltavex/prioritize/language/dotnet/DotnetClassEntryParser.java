/*
 * Builds a class-level graph of the source tree against the dependencies' DLLs, then turns the
 * graph's edges into a map from node values to sets of linked node values. Both public methods end
 * in the same graph build, tagged with the "entryEdges" graph type.
 */
package com.soltavex.prioritize.language.dotnet;

import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.parser.EntryParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * This parser calculates entry edges, which describes the calling relations between the library and third party code.
 * For example:
 * internal.class1 -> concat.class1
 * internal.class2 -> concat.class1
 * we should get:
 * {
 * concat.class1: internal.class1, internal.class2
 * }
 */
@Component
public class DotnetClassEntryParser implements EntryParser {

    private static final String ENTRY_EDGES = "entryEdges";

    @Override
    public Map<String, Set<String>> parseEntryEdges(Path srcRoot) throws IOException {
        // With no dependency collection the DLL list is empty, so the graph is built from the
        // sources alone.
        return parseEntryEdges(srcRoot, null);
    }

    @Override
    public Map<String, Set<String>> parseEntryEdges(Path srcRoot, Collection<Dependency> dependencies) throws IOException {
        List<Path> dllPaths = DotnetClassGraphUtils.getDllPaths(dependencies);
        // The graph type goes into the request id and the temp output directory, which keeps this
        // build's files apart from other graph types.
        Graph<ClassElement> graph = DotnetClassGraphUtils.buildFileGraph(ENTRY_EDGES, srcRoot, dllPaths);
        return getEntryEdges(graph);
    }

    protected Map<String, Set<String>> getEntryEdges(Graph<ClassElement> fileGraph) {
        Map<String, Set<String>> result = new HashMap<>();

        // Keys come from the source of each edge that getReversedEdges returns, and values come
        // from its targets. A repeated source adds to its existing set and repeated targets
        // collapse, so in the example above two edges give one key with two values.
        Set<Edge<ClassElement>> edges = fileGraph.getReversedEdges();

        for (Edge<ClassElement> edge : edges) {
            String source = getSource(edge);
            String target = getTarget(edge);
            if (!result.containsKey(source)) {
                result.put(source, new HashSet<>());
            }
            result.get(source).add(target);
        }
        return result;
    }

    private String getSource(Edge<ClassElement> edge) {
        return edge.getSource().getValue();
    }

    private String getTarget(Edge<ClassElement> edge) {
        return edge.getTarget().getValue();
    }


}
