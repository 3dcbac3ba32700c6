/*
 * Stores and extends C++ file graphs through the generic GraphRepository, backed by DOT storage
 * and conversion. The constructor sets the inherited graphLanguage and graphVersion fields to cpp
 * and v1.0.
 */
package com.soltavex.prioritize.language.cpp;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.service.analysis.repositories.GraphRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CppFileGraphRepository extends GraphRepository<FileElement> {

    @Autowired
    public CppFileGraphRepository(DotGraphRepository<FileElement> dotGraphRepository, DotGraphConverter<FileElement> dotGraphConverter) {
        super(dotGraphRepository, dotGraphConverter);
        graphLanguage = "cpp";
        graphVersion = "v1.0";
    }

    @Override
    protected boolean ignoreValidation(Dependency dependency) {
        return dependency.isOptional();
    }

    @Override
    protected void extendGraph(Graph<FileElement> graph, Dependency dependency) {
        // Merging a dependency's graph prefixes each node label with the name and version of that
        // dependency or of one of its sub-modules.
        CppFileGraphUtils.extendGraph(graph, dependency);
    }
}
