/*
 * Derives entry edges for Python sources. It builds a file-level graph from the source root plus
 * module information gathered from the given dependencies, then lets the inherited getEntryEdges
 * walk that graph. The getSource and getTarget overrides make each file element's value the name
 * used for an edge endpoint.
 */
package com.soltavex.prioritize.language.python;

import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.file.FileEntryParser;

import io.mend.analysis.python.core.reachability.PythonModuleInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class PythonFileEntryParser extends FileEntryParser {

    @Override
    public Map<String, Set<String>> parseEntryEdges(Path srcRoot) {
        return new HashMap<>();
    }

    @Override
    public Map<String, Set<String>> parseEntryEdges(Path srcRoot, Collection<Dependency> dependencies) throws IOException {
        // Module information, graph building and edge extraction all run again on every call,
        // since nothing is cached here.
        List<PythonModuleInfo> pythonModuleInfos = PythonFileGraphUtils.getPythonModuleInfos(dependencies, true);
        Graph<FileElement> fileGraph = PythonFileGraphUtils.buildFileGraph("entryEdges", srcRoot, pythonModuleInfos);
        return getEntryEdges(fileGraph);
    }

    @Override
    protected String getSource(Edge<FileElement> edge) {
        // Only the element's value is used, so edges are keyed by that string rather than by the
        // FileElement object.
        return edge.getSource().getValue();
    }

    @Override
    protected String getTarget(Edge<FileElement> edge) {
        return edge.getTarget().getValue();
    }
}
