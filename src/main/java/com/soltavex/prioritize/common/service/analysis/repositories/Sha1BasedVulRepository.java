/*
 * Looks up vulnerabilities by SHA-1 through the lookup client and turns each returned record into
 * a Vulnerability with the subclass's convertVulnerability. Before the lookup, any dependency
 * without a SHA-1 gets one computed from its artifact file, found through the artifact repository;
 * a dependency whose artifact cannot be found is removed from the collection. The client is
 * created only in configure, so configure has to run before fetch.
 */
package com.soltavex.prioritize.common.service.analysis.repositories;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.service.analysis.repositories.artifacts.ArtifactRepository;
import com.soltavex.prioritize.common.service.index.RviLookupClient;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.VulnerabilityInfo;
import org.lorlerix.agent.hash.HashCalculator;

public abstract class Sha1BasedVulRepository<E extends Node> extends VulRepository<E> {
    private final Logger logger = LoggerFactory.getLogger(Sha1BasedVulRepository.class);

    private final ArtifactRepository artifactRepository;
    /**
     * Null until configure runs; fetch calls it without a check.
     */
    private RviLookupClient rviLookupClient;

    public Sha1BasedVulRepository(final ArtifactRepository artifactRepository) {
        this.artifactRepository = artifactRepository;
    }

    @Override
    public void configure(final PrioritizeRequest.Configuration config) {
        final String serviceUrl = config.getServiceUrl();
        final String apiKey = config.getApiKey();
        final String userKey = config.getUserKey();
        this.rviLookupClient = new RviLookupClient(serviceUrl, apiKey, userKey);
    }

    protected abstract Vulnerability<E> convertVulnerability(final VulnerabilityInfo vulnerabilityInfo);

    @Override
    protected Multimap<Dependency, Vulnerability<E>> fetch(Collection<Dependency> dependencies) {
        // Changes the collection it is given: hashes are set on dependencies and entries are
        // removed, so the collection must allow removal through its iterator, and removed
        // dependencies are never looked up.
        setMissingSha1(dependencies);
        Multimap<Dependency, VulnerabilityInfo> dependencyToVulInfo = rviLookupClient.lookupVulInfos(dependencies);
        Multimap<Dependency, Vulnerability<E>> dependencyToVul = HashMultimap.create();
        // HashMultimap keeps only one of several equal vulnerabilities under the same dependency.
        dependencyToVulInfo.forEach((dep, vulInfo) -> dependencyToVul.put(dep, convertVulnerability(vulInfo)));
        return dependencyToVul;
    }

    private void setMissingSha1(final Collection<Dependency> dependencies) {
        for (final Iterator<Dependency> iterator = dependencies.iterator(); iterator.hasNext(); ) {
            final Dependency dependency = iterator.next();
            if (dependency.getSha1() != null) continue;
            final Path path = artifactRepository.get(dependency);
            if (path == null) {
                this.logger.error("Cannot download and set missing sha1 for dependency {}, skipping", dependency);
                // Removing through the iterator keeps the loop going without a
                // ConcurrentModificationException.
                iterator.remove();
                continue;
            }
            final String sha1 = calculateSha1(path);
            // When hashing throws an IOException this sets null, and the dependency still goes to
            // the lookup.
            dependency.setSha1(sha1);
        }
    }

    private String calculateSha1(Path path) {
        final HashCalculator hashCalculator = new HashCalculator();
        try {
            return hashCalculator.calculateSHA1(path.toFile());
        } catch (IOException e) {
            return null;
        }
    }
}
