/*
 * Spring-managed repository for Python file graphs that hands storage and DOT conversion to the
 * base class and tags its graphs with a language and version. Its Python-specific work is limited
 * to skipping validation for optional dependencies and delegating graph extension.
 */
package com.soltavex.prioritize.language.python;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.service.analysis.repositories.GraphRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PythonFileGraphRepository extends GraphRepository<FileElement> {

    @Autowired
    public PythonFileGraphRepository(DotGraphRepository<FileElement> dotGraphRepository, DotGraphConverter<FileElement> dotGraphConverter) {
        super(dotGraphRepository, dotGraphConverter);
        // These labels are set on inherited fields after the super call returns, so the base
        // constructor cannot see them.
        graphLanguage = "python";
        graphVersion = "v1.2";
    }

    @Override
    protected boolean ignoreValidation(Dependency dependency) {
        // Optional dependencies bypass validation, while required ones are validated as the base
        // class decides.
        return dependency.isOptional();
    }

    @Override
    protected void extendGraph(Graph<FileElement> graph, Dependency dependency) {
        // Adding a dependency to the graph is handed entirely to the shared Python graph
        // utilities.
        PythonFileGraphUtils.extendGraph(graph, dependency);
    }
}
