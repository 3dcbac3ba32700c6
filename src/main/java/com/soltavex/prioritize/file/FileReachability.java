/*
 * Spring bean that fits the generic Reachability workflow to file graphs. The constructor fills
 * the graph repository and node matcher fields the superclass works with. configure passes request
 * settings on to that repository, and the two hooks pick reachable dependencies and decide whether
 * a node is internal.
 */
package com.soltavex.prioritize.file;

import com.google.common.collect.Multimap;
import com.soltavex.analysis.reachability.file.FileNodeMatcher;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.service.analysis.PackageAnalysis;
import com.soltavex.prioritize.common.service.analysis.Reachability;
import com.soltavex.prioritize.common.service.analysis.repositories.GraphRepository;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileReachability extends Reachability<FileElement> {

    @Autowired
    public FileReachability(GraphRepository<FileElement> graphRepository) {
        this.graphRepository = graphRepository;
        this.nodeMatcher = new FileNodeMatcher();
    }

    @Override
    public void configure(PrioritizeRequest.Configuration configuration) {
        this.graphRepository.configure(configuration);
    }

    @Override
    protected Collection<Dependency> getReachablePackages(Collection<Dependency> dependencies, Multimap<Dependency, Vulnerability<FileElement>> depToVuls) {
        // A fresh PackageAnalysis is built on every call from the dependency-to-vulnerability map
        // and the dependency list, so no analysis state carries over between requests.
        PackageAnalysis<FileElement> packageAnalysis = new PackageAnalysis<>(depToVuls, dependencies);
        return packageAnalysis.getReachablePackages();
    }

    @Override
    protected boolean isInternal(FileElement depNode) {
        // A missing attribute or any text other than "true", ignoring case, yields false, because
        // Boolean.parseBoolean returns false for null and for every other string.
        String internal = depNode.getAttribute("internal");
        return Boolean.parseBoolean(internal);
    }

}
