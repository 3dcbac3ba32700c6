/*
 * Finds the dependencies that lie on a path from the given dependencies to a dependency with a
 * known vulnerability. The constructor follows getChildren to turn the dependency trees into one
 * directed graph. For each vulnerability, getReachablePackages intersects the dependencies
 * reachable forward from the given ones with those that reach a vulnerable dependency in the
 * reversed graph. It then unions these sets over all vulnerabilities.
 */
package com.soltavex.prioritize.common.service.analysis;

import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jgrapht.Graphs;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.traverse.DepthFirstIterator;
import org.jgrapht.traverse.GraphIterator;

public class PackageAnalysis<T extends Node> {

    private final Collection<Dependency> dependencies;
    /**
     * A vulnerability filed under several dependencies appears once per dependency in values(), so
     * the loop in getReachablePackages can process it more than once, with the same set each time.
     */
    Multimap<Dependency, Vulnerability<T>> depToVuls;
    private final DefaultDirectedGraph<Dependency, DefaultEdge> depGraph;

    public PackageAnalysis(Multimap<Dependency, Vulnerability<T>> depToVuls,
                           Collection<Dependency> dependencies) {
        this.depToVuls = depToVuls;
        this.dependencies = dependencies;
        this.depGraph = buildDepGraph(dependencies);
    }

    public Set<Dependency> getReachablePackages() {
        Set<Dependency> result = new HashSet<>();
        for (Vulnerability<T> vul : depToVuls.values()) {
            Set<Dependency> reachablePackages = getReachablePackages(vul);
            result.addAll(reachablePackages);
        }
        return result;
    }

    private Set<Dependency> getReachablePackages(Vulnerability<T> vulnerability) {
        Set<Dependency> reachableFromDirectDeps = getReachableDeps(depGraph, dependencies);
        DefaultDirectedGraph<Dependency, DefaultEdge> reversedGraph = getReversedGraph(depGraph);
        Set<Dependency> vulDep = getVulDep(depGraph, vulnerability);
        Set<Dependency> reachableDeps = getReachableDeps(reversedGraph, vulDep);
        // For example, take roots {A}, edges A->B, B->C and A->D, with C vulnerable. The forward
        // set is {A,B,C,D}, the reversed walk from C gives {C,B,A}, and the intersection is
        // {A,B,C}; D is dropped because it cannot lead to C.
        return new HashSet<>(Sets.intersection(reachableFromDirectDeps, reachableDeps));
    }

    public DefaultDirectedGraph<Dependency, DefaultEdge> getReversedGraph(DefaultDirectedGraph<Dependency, DefaultEdge> graph) {
        DefaultDirectedGraph<Dependency, DefaultEdge> reversedGraph = new DefaultDirectedGraph<>(DefaultEdge.class);
        Graphs.addGraphReversed(reversedGraph, graph);
        return reversedGraph;
    }

    private Set<Dependency> getVulDep(DefaultDirectedGraph<Dependency, DefaultEdge> depGraph, Vulnerability<T> vulnerability) {
        Set<Dependency> result = new HashSet<>();

        // The walk starts from the given dependencies, so only dependencies reachable from them
        // are tested; containsEntry needs both the dependency and the vulnerability to match by
        // equals.
        GraphIterator<Dependency, DefaultEdge> iterator = new DepthFirstIterator<>(depGraph, dependencies);
        while (iterator.hasNext()) {
            Dependency dependency = iterator.next();
            if (isVulDep(dependency, vulnerability)) {
                result.add(dependency);
            }
        }
        return result;
    }

    public boolean isVulDep(Dependency dependency, Vulnerability<T> libVulnerability) {
        return depToVuls.containsEntry(dependency, libVulnerability);
    }

    private DefaultDirectedGraph<Dependency, DefaultEdge> buildDepGraph(Collection<Dependency> dependencies) {
        DefaultDirectedGraph<Dependency, DefaultEdge> result = new DefaultDirectedGraph<>(DefaultEdge.class);
        // A root that was already added as a descendant of an earlier root is skipped, since its
        // subtree is already in the graph.
        for (Dependency dependency : dependencies) {
            if (!result.containsVertex(dependency)) {
                result.addVertex(dependency);
                buildDepSubGraph(result, dependency);
            }
        }
        return result;
    }

    private void buildDepSubGraph(DefaultDirectedGraph<Dependency, DefaultEdge> depSubGraph, Dependency dependency) {
        List<Dependency> children = dependency.getChildren();
        for (Dependency child : children) {
            // The vertex is added before recursing, so a dependency met again, even through a
            // cycle, is not expanded twice and the recursion ends.
            if (!depSubGraph.containsVertex(child)) {
                depSubGraph.addVertex(child);
                buildDepSubGraph(depSubGraph, child);
            }
            // The edge is added even when the child already existed, so a shared dependency keeps
            // every parent; DefaultDirectedGraph allows no parallel edges, so a repeated
            // parent-child pair yields one edge.
            depSubGraph.addEdge(dependency, child);
        }
    }

    // implemented with JGraphT
    public Set<Dependency> getReachableDeps(DefaultDirectedGraph<Dependency, DefaultEdge> depGraph,
                                            Collection<Dependency> dependencies) {
        Set<Dependency> result = new HashSet<>();
        // The result includes the start vertices themselves as well as everything reachable from
        // them, and each vertex appears once.
        GraphIterator<Dependency, DefaultEdge> iterator = new DepthFirstIterator<>(depGraph, dependencies);
        while (iterator.hasNext()) {
            Dependency dependency = iterator.next();
            result.add(dependency);
        }
        return result;
    }

}
