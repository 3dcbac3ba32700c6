/*
 * Plugs .NET class graphs into the shared reachability analysis. Graphs come from
 * DotnetClassGraphRepository, and nodes are matched by DotnetClassNodeMatcher. Reachable packages
 * are worked out by a PackageAnalysis over the given dependencies and their vulnerabilities.
 */
package com.soltavex.prioritize.language.dotnet;

import com.google.common.collect.Multimap;
import com.soltavex.analysis.reachability.dotnet.DotnetClassNodeMatcher;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.service.analysis.PackageAnalysis;
import com.soltavex.prioritize.common.service.analysis.Reachability;
import com.soltavex.prioritize.file.GraphNodeUtils;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DotnetClassReachability extends Reachability<ClassElement> {

    @Autowired
    public DotnetClassReachability(DotnetClassGraphRepository graphRepository) {
        this.graphRepository = graphRepository;
        // The matcher is created directly rather than injected.
        this.nodeMatcher = new DotnetClassNodeMatcher();
    }

    @Override
    protected Collection<Dependency> getReachablePackages(Collection<Dependency> dependencies,
                                                          Multimap<Dependency, Vulnerability<ClassElement>> depsToVuls) {
        // A new PackageAnalysis is built on every call, so no analysis state carries over between
        // calls.
        PackageAnalysis<ClassElement> packageAnalysis = new PackageAnalysis<>(depsToVuls, dependencies);
        return packageAnalysis.getReachablePackages();
    }

    @Override
    public void configure(PrioritizeRequest.Configuration configuration) {
        // Configuration is forwarded only to the graph repository; this class keeps none of it.
        this.graphRepository.configure(configuration);
    }

    @Override
    protected boolean isInternal(ClassElement depNode) {
        // Uses the shared GraphNodeUtils rule for internal nodes rather than a .NET-specific one.
        return GraphNodeUtils.isInternal(depNode);
    }
}
