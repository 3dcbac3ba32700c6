/*
 * Base for entry parsers over file graphs. It walks the graph's reversed edges and groups them
 * into a map from each source key to the set of its target keys. Subclasses decide how an edge
 * becomes those string keys through getSource and getTarget.
 */
package com.soltavex.prioritize.file;

import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.parser.EntryParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class FileEntryParser implements EntryParser {

    protected static final String ENTRY_EDGES = "entryEdges";

    protected Map<String, Set<String>> getEntryEdges(Graph<FileElement> fileGraph) {
        Map<String, Set<String>> result = new HashMap<>();
        Set<Edge<FileElement>> edges = fileGraph.getReversedEdges();
        for (Edge<FileElement> edge : edges) {
            String source = getSource(edge);
            String target = getTarget(edge);
            // The first edge for a source creates its set, and later edges add to it. Duplicate
            // targets collapse, and a graph with no reversed edges yields an empty map.
            if (!result.containsKey(source)) {
                result.put(source, new HashSet<>());
            }
            result.get(source).add(target);
        }
        return result;
    }

    protected abstract String getSource(Edge<FileElement> edge);
    protected abstract String getTarget(Edge<FileElement> edge);
}
