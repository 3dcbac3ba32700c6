/*
 * Runs vulnerability reachability for a request: dependencies are validated, converted and grouped
 * by module, then each module with known vulnerabilities has its entry edges parsed and is
 * analyzed, and the per-module results are merged into one. The merged results become one analysis
 * result per dependency, wrapped with the scan metrics. The duration field is instance state:
 * parseEntryEdges writes it and the loop copies it into that module's metrics right after, so the
 * two steps must stay in that order.
 */
package com.soltavex.prioritize.common.service;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.converters.InputConverter;
import com.soltavex.prioritize.common.converters.VulInfoConverter;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.dto.PrioritizeRequest.Configuration;
import com.soltavex.prioritize.common.dto.PrioritizeResult;
import com.soltavex.prioritize.common.exception.InvalidDependencyException;
import com.soltavex.prioritize.common.model.Coordinates;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.ScanMetrics;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.parser.EntryParser;
import com.soltavex.prioritize.common.service.analysis.Reachability;
import com.soltavex.prioritize.common.service.analysis.repositories.VulRepository;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

@Data
@Component
public class PrioritizeService<N extends Node> {

  private static final Logger logger = LoggerFactory.getLogger(PrioritizeService.class);

  private final InputConverter<N> inputConverter;
  private final VulInfoConverter<N> vulInfoConverter;
  private final Reachability<N> reachability;
  private final EntryParser entryParser;
  private final VulRepository<N> vulRepository;

  /**
   * Holds the time of the most recent entry-edge parse only, because each module overwrites it.
   */
  private long parseEntryEdgesDurationMillis;

  @Autowired
  public PrioritizeService(final InputConverter<N> inputConverter, final VulInfoConverter<N> vulInfoConverter,
                           final Reachability<N> reachability, final EntryParser entryParser,
                           VulRepository<N> vulRepository) {
    this.inputConverter = inputConverter;
    this.vulInfoConverter = vulInfoConverter;
    this.reachability = reachability;
    this.entryParser = entryParser;
    this.vulRepository = vulRepository;

    parseEntryEdgesDurationMillis = 0;
  }

  /**
   * Analysis runs first, and collecting results then reads the dependency-to-vulnerability map
   * from the merged results.
   */
  public PrioritizeResult prioritize(final PrioritizeRequest prioritizeRequest) throws InvalidDependencyException, IOException {
    final Path srcRoot = prioritizeRequest.getSrcRoot();
    final Configuration configuration = prioritizeRequest.getConfiguration();
    final Collection<DependencyInfo> dependencyInfos = prioritizeRequest.getDependencyInfos();

    final Reachability<N>.AnalysisResults analysisResults = reachabilityAnalysis(srcRoot, configuration, dependencyInfos);

    final Set<VulnerabilityAnalysisResult> vulAnalysisResults = collectVulAnalysisResults(analysisResults);

    return getPrioritizeResult(analysisResults, vulAnalysisResults);
  }

  private PrioritizeResult getPrioritizeResult(final Reachability<N>.AnalysisResults analysisResults,
                                               final Set<VulnerabilityAnalysisResult> vulAnalysisResults) {
    return new PrioritizeResult(vulAnalysisResults, analysisResults.getScanMetrics());
  }

  private Reachability<N>.AnalysisResults reachabilityAnalysis(Path srcRoot, Configuration configuration,
                                                     Collection<DependencyInfo> dependencyInfos)
          throws InvalidDependencyException, IOException {
    // Starts empty and gains one merge per analyzed module. On timeout it is still returned,
    // holding only the modules finished before the timeout.
    Reachability<N>.AnalysisResults result = reachability.create();

    try {
      // Configuration must reach the analyzer and repository before any vulnerability fetch or
      // analysis.
      init(configuration);

      // Validation comes before conversion, so only checked dependency infos are converted.
      inputConverter.validateDepInfos(dependencyInfos);

      final Set<Dependency> dependencies = inputConverter.convertDeps(dependencyInfos);
      logger.debug("Valid dependency coordinates: {}", getCoordinates(dependencies));

      // Each key is a module path and its value is the dependencies assigned to it, and modules
      // are scanned one after another.
      Map<Path, List<Dependency>> modulesMap = inputConverter.groupByModules(srcRoot, dependencies);
      Set<Path> modules = modulesMap.keySet();

      logger.info("{} modules detected: {}", modules.size(), modules);

      for (Path module : modules) {
        logger.info("Scanning module: {}", module);

        List<Dependency> deps = modulesMap.get(module);

        final Multimap<Dependency, Vulnerability<N>> depToVuls = vulRepository.getDepToVuls(deps);
        logger.debug("Vulnerabilities fetched from RVI: {}", getVulsJson(depToVuls));

        // A module whose dependencies have no known vulnerabilities is neither parsed nor analyzed
        // and adds nothing to the result.
        if (depToVuls.isEmpty()) {
          logger.info("No vulnerabilities detected, skipping reachability analysis");

          continue;
        }

        // Parsing happens per module and only after vulnerabilities are found, so modules without
        // them cost no parse time.
        final Set<Edge<N>> entryEdges = parseEntryEdges(module, deps);

        // Run reachability analysis for specified configuration
        logger.info("Start reachability analysis");
        Reachability<N>.AnalysisResults analysisResult = reachability.analyze(depToVuls, deps, entryEdges);
        logger.info("End reachability analysis");

        ScanMetrics scanMetrics = analysisResult.getScanMetrics();
        // Set right after this module's parse, so each module's metrics carry its own parse time.
        scanMetrics.setParseEntryEdgesDurationMillis(parseEntryEdgesDurationMillis);
        // Replaces the detected set with this module's unique vulnerability names: for example,
        // three vulnerabilities of which two share a name give two entries.
        scanMetrics.setVulsDetected(getVulsDetected(depToVuls));

        result.merge(analysisResult);
      }
    } catch (InterruptedException e) {
      logger.error("Reachability analysis reached timeout. Dependencies are not enriched.");
    }

    return result;
  }

  private String getCoordinates(Set<Dependency> dependencies) {
    List<Coordinates> coordinates = dependencies.stream()
        .map(Dependency::getCoordinates)
        .toList();

    return new Gson().toJson(coordinates);
  }

  private void init(Configuration configuration) {
    reachability.configure(configuration);
    vulRepository.configure(configuration);
  }

  /**
   * Collected into a set so a name reported under several dependencies counts once.
   */
  private Set<String> getVulsDetected(Multimap<Dependency, Vulnerability<N>> depToVuls) {
    return depToVuls.values().stream()
        .map(Vulnerability::getName)
        .collect(Collectors.toSet());
  }

  /**
   * HTML escaping is off so characters like < and = appear as written in the debug log, and asMap
   * groups each dependency's vulnerabilities into one JSON entry.
   */
  private String getVulsJson(Multimap<Dependency, Vulnerability<N>> depToVuls) {
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.disableHtmlEscaping();
    Gson gson = gsonBuilder.create();
    return gson.toJson(depToVuls.asMap());
  }

  /**
   * The stopwatch covers only the parser call and its trace log, not the conversion of names into
   * edges.
   */
  private Set<Edge<N>> parseEntryEdges(Path srcRoot, Collection<Dependency> dependencies) throws IOException {
    logger.info("Start parsing entry edges");

    Stopwatch timer = Stopwatch.createStarted();

    Map<String, Set<String>> entryEdges = entryParser.parseEntryEdges(srcRoot, dependencies);
    logger.trace("Parsed entry edges: {}", (new Gson()).toJson(entryEdges));

    parseEntryEdgesDurationMillis = timer.elapsed().toMillis();

    logger.info("End parsing entry edges");

    return inputConverter.convertEntryEdges(entryEdges);
  }

  public Set<VulnerabilityAnalysisResult> collectVulAnalysisResults(Reachability<N>.AnalysisResults analysisResults) {
    Set<VulnerabilityAnalysisResult> result = new HashSet<>();

    // asMap groups the multimap by dependency, so each dependency yields one converted result, and
    // the converter also receives the whole analysis results.
    analysisResults.getDepsToVuls().asMap().forEach((dep, vuls) -> {
      VulnerabilityAnalysisResult vulAnalysisResult =
              vulInfoConverter.convertVuls(vuls, dep, analysisResults);

      result.add(vulAnalysisResult);
    });

    return result;
  }
}
