/*
 * Looks up vulnerabilities for dependencies through the lookup client without computing any
 * missing hashes, and converts each record with the subclass's convertVulnerability, which also
 * receives the dependency it belongs to. configure builds the client from the request's service
 * URL and keys, so it has to run before fetch.
 */
package com.soltavex.prioritize.common.service.analysis.repositories;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.service.index.RviLookupClient;

import java.util.Collection;

import org.lorlerix.agent.api.model.VulnerabilityInfo;

public abstract class Sha1VulRepository<E extends Node> extends VulRepository<E> {
    /**
     * Null until configure runs; fetch calls it without a check.
     */
    private RviLookupClient rviLookupClient;

    @Override
    public void configure(final PrioritizeRequest.Configuration config) {
        final String serviceUrl = config.getServiceUrl();
        final String apiKey = config.getApiKey();
        final String userKey = config.getUserKey();
        this.rviLookupClient = new RviLookupClient(serviceUrl, apiKey, userKey);
    }

    protected abstract Vulnerability<E> convertVulnerability(final VulnerabilityInfo vulnerabilityInfo, Dependency dependency);

    @Override
    protected Multimap<Dependency, Vulnerability<E>> fetch(Collection<Dependency> dependencies) {
        final Multimap<Dependency, VulnerabilityInfo> dependencyToVulInfo = rviLookupClient.lookupVulInfos(dependencies);
        final Multimap<Dependency, Vulnerability<E>> dependencyToVul = HashMultimap.create();
        // HashMultimap keeps only one of several equal converted vulnerabilities under the same
        // dependency.
        dependencyToVulInfo.forEach((dep, vulInfo) -> dependencyToVul.put(dep, convertVulnerability(vulInfo, dep)));
        return dependencyToVul;
    }
}
