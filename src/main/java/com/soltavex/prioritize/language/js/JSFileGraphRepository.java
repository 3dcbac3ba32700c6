/*
 * Spring-managed graph repository for JavaScript file graphs, built on the shared GraphRepository
 * with a dot-file store and converter. The constructor sets the inherited graphLanguage and
 * graphVersion to "js" and "v1.2". The overrides skip validation for optional dependencies and
 * hand graph extension to JSFileGraphUtils, which rewrites node values with module name and
 * version.
 */
package com.soltavex.prioritize.language.js;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.service.analysis.repositories.GraphRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JSFileGraphRepository extends GraphRepository<FileElement> {

    @Autowired
    public JSFileGraphRepository(DotGraphRepository<FileElement> dotGraphRepository, DotGraphConverter<FileElement> dotGraphConverter) {
        super(dotGraphRepository, dotGraphConverter);
        this.graphLanguage = "js";
        this.graphVersion = "v1.2";
    }

    @Override
    protected boolean ignoreValidation(Dependency dependency) {
        return dependency.isOptional();
    }

    @Override
    protected void extendGraph(Graph<FileElement> graph, Dependency dependency) {
        // Each node rewritten here is marked extended=true, and extendNode skips nodes
        // GraphNodeUtils reports as extended.
        JSFileGraphUtils.extendGraph(graph, dependency);
    }
}
