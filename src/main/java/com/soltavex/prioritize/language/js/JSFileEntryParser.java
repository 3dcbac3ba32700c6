/*
 * Builds a map from normalized source-file paths to the set of file paths they lead to, covering
 * every JavaScript module root found under a source directory. The dependency-aware overload
 * converts the dependencies to module infos once, finds each directory holding a package.json
 * outside node_modules, and builds one file graph per root with JSFileGraphUtils. It then reads
 * entry edges through the getSource and getTarget overrides here, which normalize each edge end.
 * The single-argument overload builds nothing.
 */
package com.soltavex.prioritize.language.js;

import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.file.FileEntryParser;

import io.mend.javascript.core.reachability.model.JavascriptModuleInformation;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class JSFileEntryParser extends FileEntryParser {

    @Override
    public Map<String, Set<String>> parseEntryEdges(Path srcRoot) {
        // Without dependencies no graph is built, and the caller gets an empty mutable map.
        return new HashMap<>();
    }

    @Override
    public Map<String, Set<String>> parseEntryEdges(Path srcRoot, Collection<Dependency> dependencies) throws IOException {
        Map<String, Set<String>> result = new HashMap<>();

        Set<JavascriptModuleInformation> moduleInfos = JSFileGraphUtils.getJsModuleInfos(dependencies);

        Set<Path> moduleRoots = JSFileGraphUtils.listModuleRoots(srcRoot);
        for (Path moduleRoot : moduleRoots) {
            // Both flags are true, so module versions are included and package.json dependencies
            // are analyzed for every root.
            Graph<FileElement> graph = JSFileGraphUtils.buildFileGraph("entryEdges", moduleRoot, moduleInfos, true, true);
            Map<String, Set<String>> edges = getEntryEdges(graph);
            // Target sets for equal keys from different module roots are merged.
            edges.forEach((source, targets) -> result.computeIfAbsent(source, k -> new HashSet<>()).addAll(targets));
        }

        return result;
    }

    @Override
    protected String getSource(Edge<FileElement> edge) {
        String relativePath = edge.getSource().getValue();
        // Uses the same normalization as getTarget, so source and target keys from different
        // module roots compare equal when merged.
        return JSFileGraphUtils.normalizeJsPath(relativePath);
    }

    @Override
    protected String getTarget(Edge<FileElement> edge) {
        String relativePath = edge.getTarget().getValue();
        return JSFileGraphUtils.normalizeJsPath(relativePath);
    }
}
