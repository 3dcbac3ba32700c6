/*
 * Returns the vulnerabilities of a set of dependencies and caches them by coordinates.
 * getDepToVuls sends only dependencies whose coordinates have no cache entry to the subclass's
 * fetch, stores what comes back under those coordinates, then builds the answer for every
 * requested dependency from the cache. Subclasses supply configure and fetch.
 */
package com.soltavex.prioritize.common.service.analysis.repositories;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Coordinates;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public abstract class VulRepository<E extends Node> {
    private static final Logger logger = LoggerFactory.getLogger(VulRepository.class);

    /**
     * Coordinates gain a key only when a fetch returns at least one vulnerability for them, so a
     * dependency with none is fetched again on every call.
     */
    private final Multimap<Coordinates, Vulnerability<E>> cache = HashMultimap.create();

    public Multimap<Dependency, Vulnerability<E>> getDepToVuls(final Collection<Dependency> dependencies) {
        logger.info("Fetching vulnerabilities");

        // The set drops duplicate dependencies, but two distinct dependencies with equal uncached
        // coordinates are both fetched, since the filter checks only the cache.
        final Set<Dependency> depsToFetch = getDepsToFetch(dependencies);
        final Multimap<Dependency, Vulnerability<E>> fetchedVuls = fetch(depsToFetch);
        updateCache(fetchedVuls);

        final Multimap<Dependency, Vulnerability<E>> result = HashMultimap.create();
        for (final Dependency dependency : dependencies) {
            final Coordinates coordinates = dependency.getCoordinates();
            // Reads the cache rather than fetchedVuls, so results stored by earlier calls or under
            // another dependency with equal coordinates are included; coordinates without an entry
            // add nothing.
            result.putAll(dependency, cache.get(coordinates));
        }
        return result;
    }

    private Set<Dependency> getDepsToFetch(Collection<Dependency> dependencies) {
        return dependencies.stream()
                .filter(this::fetchDep)
                .collect(Collectors.toSet());
    }

    private boolean fetchDep(Dependency dependency) {
        final Coordinates coordinates = dependency.getCoordinates();
        return !cache.containsKey(coordinates);
    }

    private void updateCache(Multimap<Dependency, Vulnerability<E>> fetchedVuls) {
        fetchedVuls.asMap().forEach(this::updateCacheEntry);
    }

    private void updateCacheEntry(Dependency dependency, Collection<Vulnerability<E>> vuls) {
        final Coordinates coordinates = dependency.getCoordinates();
        vuls.forEach(vul -> cache.put(coordinates, vul));
    }

    public abstract void configure(final PrioritizeRequest.Configuration config);

    protected abstract Multimap<Dependency, Vulnerability<E>> fetch(Collection<Dependency> dependencies);
}
