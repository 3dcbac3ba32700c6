package com.soltavex.prioritize.common.client;

import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.dto.PrioritizeRequest.Configuration;
import com.soltavex.prioritize.common.dto.PrioritizeResult;
import com.soltavex.prioritize.common.exception.InvalidDependencyException;
import com.soltavex.prioritize.common.model.Language;
import com.soltavex.prioritize.common.model.ScanMetrics;
import com.soltavex.prioritize.common.service.PrioritizeServiceRunner;
import com.soltavex.prioritize.common.utils.DependencyUtils;
import com.soltavex.prioritize.common.utils.OutputUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

/**
 * Entry point for prioritizing: runs one analysis per language against the project sources and
 * enriches its own cloned dependency infos with the results.
 */
@Data
public class PrioritizeClient {
    private static final Logger logger = LoggerFactory.getLogger(PrioritizeClient.class);

    /**
     * Null means no language filter; prioritize then runs over every Language value.
     */
    private Set<Language> languages;

    // dependency infos with vulnerability info
    private Collection<DependencyInfo> dependencyInfos;

    // clone of the original dependency infos, but with connected parent/child
    private Collection<DependencyInfo> connectedDepInfos;

    /**
     * Checked with ValidationUtils.isValidDir only when prioritize runs, not at construction.
     */
    private final Path srcRoot;

    // both input and output
    private final Configuration configuration;

    /**
     * Primary Constructor
     * @param dependencyInfos - input dependency info
     * @param srcRoot - the sources of the project
     * @param configuration - execution configuration
     */
    public PrioritizeClient(Collection<DependencyInfo> dependencyInfos, Path srcRoot, Configuration configuration) {
        // clone the original dep info, so we don't affect the original one
        this.dependencyInfos = DependencyUtils.cloneDepInfos(dependencyInfos);

        // resolve all the parent of our dep tree
        this.connectedDepInfos = DependencyUtils.getConnectedClone(dependencyInfos);

        // The clones are built from the caller's collection, so the clone and connected clone are
        // separate copies of the same input.
        this.srcRoot = srcRoot;
        this.configuration = configuration;
    }

    /**
     * Secondary Constructor
     * @param languages - focus analysis to specified languages
     * @param dependencyInfos - input dependency info
     * @param srcRoot - the sources of the project
     * @param configuration - execution configuration
     */
    public PrioritizeClient(Set<Language> languages, Collection<DependencyInfo> dependencyInfos, Path srcRoot, Configuration configuration) {
        // Delegates first so the cloning happens before the language filter is stored.
        this(dependencyInfos, srcRoot, configuration);
        this.languages = languages;
    }

    /**
     * Calculates and enriches the dependency infos with vulnerability information
     * @return enriched dependencyInfos
     */
    public Collection<DependencyInfo> prioritize() throws IOException {
        // Version info is logged before the source root is checked, so it appears even when the
        // root is invalid.
        logProjectInfo();
        // On an invalid root nothing is analyzed and no output files are written; the unenriched
        // clones are returned.
        if (ValidationUtils.isValidDir(srcRoot)) {
            Collection<Language> languages = getLanguages();
            analyzeLanguages(languages);
        } else {
            logger.error("Invalid sources root directory {}", srcRoot);
        }
        return dependencyInfos;
    }

    /**
     * Analyze the vulnerabilities of the input languages. enrich the dependencies with the aggregative results.
     * @param languages - the languages to check for vulnerabilities
     */
    private void analyzeLanguages(Collection<Language> languages) throws IOException {
        // Each language is processed in turn, and all of them enrich the same dependencyInfos
        // clone, so results from later languages build on earlier ones.
        logger.info("Analyzing languages: {}", languages);
        Map<Language, ScanMetrics> languageScanMetrics = new HashMap<>();
        for (Language language : languages) {
            try {
                // The service is given connectedDepInfos, while enrichment targets
                // dependencyInfos; the two clones must describe the same dependencies.
                PrioritizeResult prioritizeResult = getPrioritizeResult(language);
                Set<VulnerabilityAnalysisResult> vulAnalysisResults = prioritizeResult.getVulAnalysisResults();
                DependencyUtils.enrichDepInfos(vulAnalysisResults, dependencyInfos);
                languageScanMetrics.put(language, prioritizeResult.getScanMetrics());
            } catch (InvalidDependencyException e) {
                logger.error("Failure to analyze language: {}, {}", language, e.getMessage());
                ScanMetrics scanMetrics = new ScanMetrics();
                scanMetrics.setInvalidDepFailure(true);
                languageScanMetrics.put(language, scanMetrics);
            }
        }
        // Output is written once, after every language, so the results file holds the combined
        // enrichment.
        OutputUtils.writeResultsJson(dependencyInfos, configuration.getOutputDir());
        OutputUtils.writeScanMetrics(languageScanMetrics, configuration.getOutputDir());
    }

    /**
     * A missing /project.properties resource is skipped silently; only a load failure throws
     * IOException.
     */
    private void logProjectInfo() throws IOException {
        Properties properties = new Properties();
        InputStream inputStream = getClass().getResourceAsStream("/project.properties");
        if (inputStream != null) {
            properties.load(inputStream);
            logger.info("Version Info: {}", properties);
        }
    }

    /**
     * An empty languages set is not null, so it yields no analysis while output files are still
     * written.
     */
    private Collection<Language> getLanguages() {
        return languages != null ? languages : Arrays.asList(Language.values());
    }

    /**
     * Run the prioritize reachability service and return the results
     * @param language - the language to run for
     * @return prioritize results
     */
    private PrioritizeResult getPrioritizeResult(Language language) throws IOException, InvalidDependencyException {
        logger.info("Started running prioritize service for {}", language);
        // A new request and a new runner are created for every language; no runner state is shared
        // between runs.
        PrioritizeRequest prioritizeRequest = new PrioritizeRequest(language, connectedDepInfos, srcRoot, configuration);
        PrioritizeServiceRunner serviceRunner = new PrioritizeServiceRunner();
        PrioritizeResult prioritizeResult = serviceRunner.runService(prioritizeRequest);
        logger.info("Completed running prioritize service for {}", language);
        return prioritizeResult;
    }
}
