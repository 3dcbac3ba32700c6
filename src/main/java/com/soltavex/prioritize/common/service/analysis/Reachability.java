/*
 * Finds which known vulnerabilities can be reached from application code by searching a combined
 * call graph. The graph is built from per-dependency graphs plus one graph made from the
 * source-code entry edges. analyze lets the subclass choose the dependencies, fetches their
 * graphs, and maps every target node to the vulnerabilities it stands for. It then runs the
 * analyser from the entry-edge sources and turns each reaching path into a Trace for every
 * vulnerability on that target. Subclasses supply package selection, the internal-node test and
 * configuration, and graphRepository must be set before analyze runs.
 */
package com.soltavex.prioritize.common.service.analysis;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.gson.Gson;
import com.soltavex.analysis.reachability.ReachabilityAnalyser;
import com.soltavex.analysis.reachability.ReachabilityResult;
import com.soltavex.analysis.reachability.ReachingCollector;
import com.soltavex.analysis.reachability.graph.DefaultNodeMatcher;
import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.GraphMetadata;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.analysis.reachability.graph.NodeMatcher;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.exception.InvalidDependencyException;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.ScanMetrics;
import com.soltavex.prioritize.common.model.analysis.Trace;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.service.analysis.repositories.GraphRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Data
public abstract class Reachability<N extends Node> {

  private static final Logger logger = LoggerFactory.getLogger(Reachability.class);

  /**
   * An element whose value equals either constant is never counted as unresolved, even when its
   * dependency graph lacks it.
   */
  private static final String CROSS_LANGUAGE = "CrossLanguage.CrossLanguage";
  private static final String CLEARED_DLL = "Cleared.Cleared";

  /**
   * Serves both the batch fetch in analyze and the per-dependency lookup in
   * collectCveWithBadElements, and afterwards supplies the build time and cache counters for the
   * metrics.
   */
  protected GraphRepository<N> graphRepository;
  protected NodeMatcher<N> nodeMatcher = new DefaultNodeMatcher<>();
  /**
   * The default marks no node as unknown, so asGraph adds every entry edge as an ordinary edge.
   */
  protected Predicate<N> unknownNodePredicate = node -> false;
  protected ReachabilityAnalyser<N> reachAnalysis = new ReachingCollector<>();

  public AnalysisResults analyze(
      Multimap<Dependency, Vulnerability<N>> depToVuls,
      Collection<Dependency> dependencies,
      Set<Edge<N>> entryEdges)
      throws InterruptedException, InvalidDependencyException {
    logger.info("Calculating reachable packages");
    // Only dependencies returned here get their graphs loaded, so a vulnerable element in an
    // omitted dependency cannot be reached through its graph.
    Collection<Dependency> reachablePackages = getReachablePackages(dependencies, depToVuls);
    logReachableHashes(reachablePackages);

    logger.info("Fetching dependency graphs");
    List<Graph<N>> graphs = graphRepository.get(reachablePackages);
    logger.info("Adding source code entries graph");
    // The returned list must accept additions; the entry graph links source-code nodes into the
    // dependency graphs so paths can start in application code.
    graphs.add(asGraph(entryEdges, "SourceCodeToOpenSourceEntries"));
    logger.trace("Merged graphs: {}", new Gson().toJson(graphs));

    Stopwatch timer = Stopwatch.createStarted();
    logger.info("Running reachability analysis");
    // Built before the targets because getTargetToVuls adds the fallback nodes of unresolved
    // vulnerabilities as extra targets.
    Map<Vulnerability<N>, Collection<N>> badElementVulsMap = getBadElementVulsMap(depToVuls);
    Multimap<N, Vulnerability<N>> targetToVuls = getTargetToVuls(depToVuls, badElementVulsMap);
    Set<N> targets = targetToVuls.keySet();
    // Since we only care if a vulnerability is reachable, the first reachability sources for
    // a certain target will suffice
    reachAnalysis.setStopOnFirstReaching(true);
    // init must run before getReaching, and it receives the same target set that the result loop
    // below walks.
    reachAnalysis.init(graphs, targets, nodeMatcher);
    Set<N> sources = getReachabilitySources(entryEdges);
    ReachabilityResult<N> reachabilityResult = reachAnalysis.getReaching(sources, targets);

    logger.info("Building analysis results");
    Multimap<Vulnerability<N>, Trace<N>> vulToTraces = HashMultimap.create();
    // A target shared by two vulnerabilities with one reaching source yields one Trace stored
    // under each of the two vulnerabilities; a target with no reaching source adds nothing.
    for (N target : targets) {
      Set<N> reachingSources = reachabilityResult.getReachingSources(target);
      Collection<Vulnerability<N>> targetVuls = targetToVuls.get(target);
      for (N source : reachingSources) {
        List<N> path = reachabilityResult.pathBetween(source, target);
        for (Vulnerability<N> targetVul : targetVuls) {
          vulToTraces.put(targetVul, new Trace<>(path));
        }
      }
    }

    // Graphs are cleared only after every path has been copied into a Trace; the timer is read
    // afterwards, so clearing time counts toward the analysis duration.
    graphs.forEach(Graph::clear);
    long analysisDurationMillis = timer.elapsed().toMillis();
    long buildDepGraphsDurationMillis = graphRepository.getBuildDepGraphsDurationMillis();
    DotGraphRepository<N> dotFileRepository = graphRepository.getDotFileRepository();
    int localCacheHits = dotFileRepository.getLocalCacheHits();
    int globalCacheHits = dotFileRepository.getGlobalCacheHits();
    int globalCacheMisses = dotFileRepository.getGlobalCacheMisses();
    Map<String, Set<String>> badElementVuls = getBadElementVuls(badElementVulsMap.keySet(), depToVuls);
    ScanMetrics scanMetrics =
        new ScanMetrics(
            analysisDurationMillis,
            buildDepGraphsDurationMillis,
            localCacheHits,
            globalCacheHits,
            globalCacheMisses,
            badElementVuls);
    return new AnalysisResults(vulToTraces, depToVuls, scanMetrics);
  }

  /**
   * Reports, by vulnerability name, the hashes of every dependency that carries each unresolved
   * vulnerability; two vulnerabilities sharing a name overwrite one another, and repeated hashes
   * collapse in the set.
   */
  private Map<String, Set<String>> getBadElementVuls(
      Set<Vulnerability<N>> vuls, Multimap<Dependency, Vulnerability<N>> depToVuls) {
    Map<String, Set<String>> result = new HashMap<>();
    ArrayListMultimap<Vulnerability<N>, Dependency> vulToDep =
        Multimaps.invertFrom(depToVuls, ArrayListMultimap.create());
    for (Vulnerability<N> vul : vuls) {
      List<Dependency> deps = vulToDep.get(vul);
      Set<String> hashes = deps.stream().map(Dependency::getHash).collect(Collectors.toSet());
      result.put(vul.getName(), hashes);
    }
    return result;
  }

  private void logReachableHashes(Collection<Dependency> reachablePackages) {
    Set<String> reachableHashes = getReachableHashes(reachablePackages);
    logger.debug("Reachable hashes: {}", reachableHashes);
  }

  protected abstract Collection<Dependency> getReachablePackages(
      Collection<Dependency> dependencies, Multimap<Dependency, Vulnerability<N>> depToVuls);

  private Set<String> getReachableHashes(Collection<Dependency> dependencies) {
    return dependencies.stream().map(Dependency::getHash).collect(Collectors.toSet());
  }

  /**
   * Returns each vulnerability that has no elements or has an unresolved element, mapped to the
   * internal nodes of its dependency graph, which then stand in as its targets.
   */
  private Map<Vulnerability<N>, Collection<N>> getBadElementVulsMap(
      Multimap<Dependency, Vulnerability<N>> depsToVuls) {
    logger.debug("Checking for unresolved elements");
    Map<Vulnerability<N>, Collection<N>> result = new HashMap<>();
    // A vulnerability listed under several dependencies gathers internal nodes from each of their
    // graphs into one set.
    depsToVuls.forEach((dependency, cve) -> collectCveWithBadElements(result, dependency, cve));
    logger.debug("Found {} vulnerabilities with unresolved elements", result.size());
    return result;
  }

  private void collectCveWithBadElements(
      Map<Vulnerability<N>, Collection<N>> cveWithBadElementsToPackageNodes,
      Dependency dependency,
      Vulnerability<N> cve) {
    Graph<N> depGraph = graphRepository.get(dependency);
    // With no graph the vulnerability gets no fallback targets from this dependency, though its
    // declared elements still become targets.
    if (depGraph == null) {
      logger.error("No graph generated for dependency {}", dependency);
      return;
    }
    Set<N> elements = cve.getElements();
    // A vulnerability with no elements would otherwise have no targets at all, so the whole
    // internal part of the package is used instead.
    if (elements.isEmpty()) {
      cveWithBadElementsToPackageNodes
          .computeIfAbsent(cve, k -> new HashSet<>())
          .addAll(getInternalNodes(depGraph));
    } else {
      for (N element : elements) {
        if (isBadElement(depGraph, element)) {
          cveWithBadElementsToPackageNodes
              .computeIfAbsent(cve, k -> new HashSet<>())
              .addAll(getInternalNodes(depGraph));
          // One unresolved element is enough, because the full internal node set is added
          // regardless of which element was missing.
          break;
        }
      }
    }
  }

  private boolean isBadElement(Graph<N> depGraph, N element) {
    // For example, an element absent from the graph is bad unless its value is one of the two
    // ignored constants; an element present in the graph is never bad.
    return !ignoreBadElement(element) && !depGraph.contains(element);
  }

  private boolean ignoreBadElement(N element) {
    String elementValue = element.getValue();
    return CROSS_LANGUAGE.equals(elementValue) || CLEARED_DLL.equals(elementValue);
  }

  private Set<N> getInternalNodes(Graph<N> depGraph) {
    return depGraph
        .getNodes()
        .stream()
        .filter(this::isInternal)
        .collect(Collectors.toCollection(HashSet::new));
  }

  /**
   * Builds the entry graph from the given edges and tags it with the given metadata name; targets
   * matched by unknownNodePredicate are added through the unknown-node edge method.
   */
  private Graph<N> asGraph(Set<Edge<N>> entryEdges, String graphMetadata) {
    Graph<N> result = Graph.create();
    for (Edge<N> edge : entryEdges) {
      if (unknownNodePredicate.test(edge.getTarget())) {
        result.addEdgeToUnknownNode(edge.getSource(), edge.getTarget());
      } else {
        result.addEdge(edge.getSource(), edge.getTarget());
      }
    }
    result.setMetadata(new GraphMetadata(graphMetadata));
    return result;
  }

  private Multimap<N, Vulnerability<N>> getTargetToVuls(
      Multimap<Dependency, Vulnerability<N>> depToVuls,
      Map<Vulnerability<N>, Collection<N>> badElementVulsMap) {
    Multimap<N, Vulnerability<N>> result = HashMultimap.create();
    // Declared elements stay targets even when unresolved, so a vulnerability can be reached
    // either through them or through its fallback nodes; HashMultimap stores each node and
    // vulnerability pair once.
    Collection<Vulnerability<N>> vuls = depToVuls.values();
    for (Vulnerability<N> vul : vuls) {
      Set<N> elements = vul.getElements();
      for (N element : elements) {
        result.put(element, vul);
      }
    }
    badElementVulsMap.forEach((vul, depNodes) -> depNodes.forEach(depNode -> result.put(depNode, vul)));
    return result;
  }

  protected abstract boolean isInternal(N node);

  private Set<N> getReachabilitySources(Set<Edge<N>> entryEdges) {
    // Only the source side of each entry edge starts the search; the targets of those edges are
    // reached through the entry graph.
    return entryEdges.stream().map(Edge::getSource).collect(Collectors.toSet());
  }

  public abstract void configure(PrioritizeRequest.Configuration configuration);

  /**
   * Gives an empty result for callers that fold several runs together with merge.
   */
  public AnalysisResults create() {
    return new AnalysisResults();
  }

  /**
   * An inner, non-static class, so every instance belongs to an enclosing Reachability and shares
   * its node type.
   */
  @Data
  @AllArgsConstructor
  public class AnalysisResults {

    private Multimap<Vulnerability<N>, Trace<N>> vulToTraces;
    private Multimap<Dependency, Vulnerability<N>> depsToVuls;
    private ScanMetrics scanMetrics;

    public AnalysisResults() {
      vulToTraces = ArrayListMultimap.create();
      depsToVuls = ArrayListMultimap.create();
      scanMetrics = new ScanMetrics();
    }

    /**
     * Appends rather than replaces; in an instance from create() the list-backed multimaps keep
     * repeated entries from separate merges side by side, and metric merging is left to
     * ScanMetrics.
     */
    public void merge(AnalysisResults analysisResults) {
      vulToTraces.putAll(analysisResults.getVulToTraces());
      depsToVuls.putAll(analysisResults.getDepsToVuls());
      scanMetrics.merge(analysisResults.getScanMetrics());
    }
  }
}
