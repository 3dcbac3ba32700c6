/*
 * Configures the shared graph repository for .NET. Graphs are loaded and stored through the .NET
 * DOT repository and converter and tagged with a language and version label. Module dependencies
 * skip validation, and a built graph is left unextended.
 */
package com.soltavex.prioritize.language.dotnet;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.service.analysis.repositories.GraphRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DotnetClassGraphRepository extends GraphRepository<ClassElement> {

    @Autowired
    public DotnetClassGraphRepository(DotnetClassDotGraphRepository dotGraphRepository,
                                      DotnetClassDotGraphConverter dotGraphConverter) {
        super(dotGraphRepository, dotGraphConverter);
        // These fields are assigned after super() returns, so they are still unset while the
        // superclass constructor runs.
        this.graphLanguage = "dotnet";
        this.graphVersion = "v1.0";
    }

    @Override
    protected boolean ignoreValidation(Dependency dependency) {
        return dependency.isModule();
    }

    @Override
    protected void extendGraph(Graph<ClassElement> graph, Dependency dependency) {
        // nothing to do
    }
}
