/*
 * Supplies the entry edges for C++ projects. It builds a file reference graph for the source root
 * and its dependencies, then hands that graph to the inherited getEntryEdges, which reads each
 * edge's endpoints as node values.
 */
package com.soltavex.prioritize.language.cpp;

import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.file.FileEntryParser;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class CppFileEntryParser extends FileEntryParser {

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Set<String>> parseEntryEdges(Path srcRoot) {
        // Without dependencies no graph is built, and an empty, mutable map is returned.
        return new HashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Set<String>> parseEntryEdges(Path srcRoot, Collection<Dependency> dependencies) {
        Graph<FileElement> fileGraph = CppFileGraphUtils.buildFileGraph("entryEdges", srcRoot, dependencies);
        return getEntryEdges(fileGraph);
    }

    @Override
    protected String getSource(Edge<FileElement> edge) {
        // Node values are the labels after CppFileGraphUtils has normalized them, so sources and
        // targets share one form.
        return edge.getSource().getValue();
    }

    @Override
    protected String getTarget(Edge<FileElement> edge) {
        return edge.getTarget().getValue();
    }
}
