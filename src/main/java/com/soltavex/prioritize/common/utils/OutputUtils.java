/*
 * Writes two JSON reports: scan metrics, and per-dependency reachability results. For the results,
 * dependencies are flattened, each one with an analysis result becomes a CliResult, and every
 * vulnerability id with a successful status becomes a ReachabilityInfo. That ReachabilityInfo
 * holds a shield and the call traces rebuilt from code invocations. Both writers resolve the
 * target file, create its parent directories, and then stream Gson output through a FileWriter.
 */
package com.soltavex.prioritize.common.utils;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.soltavex.prioritize.common.model.CliResult;
import com.soltavex.prioritize.common.model.Language;
import com.soltavex.prioritize.common.model.MatchType;
import com.soltavex.prioritize.common.model.ReachabilityInfo;
import com.soltavex.prioritize.common.model.ScanMetrics;
import com.soltavex.prioritize.common.model.Shield;
import com.soltavex.prioritize.common.model.Trace;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.via.api.CodeInvocation;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.agent.via.api.VulnerabilityTrace;
import org.lorlerix.agent.via.api.VulnerableElement;

public class OutputUtils {

    private static final Logger logger = LoggerFactory.getLogger(OutputUtils.class);

    private static final String SCAN_METRICS_JSON = "scanMetrics.json";
    private static final String RESULTS_JSON = "results.json";

    public static void writeScanMetrics(Map<Language, ScanMetrics> scanMetrics, Path outputDir) throws IOException {
        File scanMetricsJson = getOutputFile(outputDir, SCAN_METRICS_JSON);
        makeParentDir(scanMetricsJson);
        // FileWriter uses the platform default charset and needs the parent directory created just
        // above; without it, opening the writer throws.
        FileWriter writer = new FileWriter(scanMetricsJson);
        new Gson().toJson(scanMetrics, writer);
        writer.close();
    }

    public static void writeResultsJson(Collection<DependencyInfo> dependencyInfos, Path outputDir) throws IOException {
        Set<CliResult> cliResults = getCliResults(dependencyInfos);
        File resultsJson = getOutputFile(outputDir, RESULTS_JSON);
        makeParentDir(resultsJson);
        FileWriter writer = new FileWriter(resultsJson);
        new Gson().toJson(cliResults, writer);
        writer.close();
    }

    private static Set<CliResult> getCliResults(Collection<DependencyInfo> dependencyInfos) {
        logger.info("Getting CLI results");
        // The flattening is done by DependencyUtils, so results cover whatever dependencies it
        // returns, not only the top-level ones.
        Collection<DependencyInfo> flatDepInfos = DependencyUtils.getFlatDepInfos(dependencyInfos, true);
        return flatDepInfos.stream()
                .map(OutputUtils::toCliResult)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    private static CliResult toCliResult(DependencyInfo dependencyInfo) {
        VulnerabilityAnalysisResult analysisResult = dependencyInfo.getVulnerabilityAnalysisResult();
        if (analysisResult != null) {
            // The id and the match type both prefer sha1 over additionalSha1, so they always agree
            // about which hash was used.
            String id = getId(dependencyInfo);
            Set<ReachabilityInfo> reachabilityInfos = getReachabilityInfos(analysisResult);
            MatchType matchType = getMatchType(dependencyInfo);
            DependencyType dependencyType = dependencyInfo.getDependencyType();
            String systemPath = dependencyInfo.getSystemPath();
            return new CliResult(id, reachabilityInfos, matchType, dependencyType, systemPath);
        }

        return null;
    }

    private static Set<ReachabilityInfo> getReachabilityInfos(VulnerabilityAnalysisResult analysisResult) {
        Set<ReachabilityInfo> result = new HashSet<>();
        Map<String, Collection<VulnerableElement>> vulElementsMap = analysisResult.getVulnerableElements();
        for (String vulId : vulElementsMap.keySet()) {
            // Traces are built before the status check; a vulnerability whose status is not
            // SUCCESS is still traced but then left out of the result.
            List<Trace> traces = getTraces(analysisResult, vulId);
            Shield shield =  getShield(analysisResult, vulId);
            if (shield != null) {
                ReachabilityInfo reachabilityInfo = new ReachabilityInfo(vulId, shield, traces);
                result.add(reachabilityInfo);
            }
        }

        return result;
    }

    private static List<Trace> getTraces(VulnerabilityAnalysisResult analysisResult, String vulId) {
        LinkedList<Trace> result = new LinkedList<>();
        Map<String, Collection<VulnerableElement>> vulElementsMap = analysisResult.getVulnerableElements();
        Collection<VulnerableElement> vulElements = vulElementsMap.get(vulId);
        for (VulnerableElement vulElement : vulElements) {
            Collection<VulnerabilityTrace> vulTraces = vulElement.getVulnerabilityTraces();
            for (VulnerabilityTrace vulTrace : vulTraces) {
                List<CodeInvocation> codeInvocations = vulTrace.getCodeInvocations();
                // Traces with no invocations come back null and are skipped, so a vulnerable
                // element can add zero traces.
                Trace trace = getTrace(codeInvocations);
                if (trace != null) {
                    result.add(trace);
                }
            }
        }

        return result;
    }

    private static Trace getTrace(List<CodeInvocation> codeInvocations) {
        if (!CollectionUtils.isEmpty(codeInvocations)) {
            List<String> trace = new LinkedList<>();
            // The trace is printed in reverse invocation order. For invocations [A, B, C], the
            // output is "C (<type>)", "B (<type>)", "A (vulnerability)". The first original
            // invocation is the last reversed node, and it is labelled as the vulnerability.
            List<CodeInvocation> reverseTrace = Lists.reverse(codeInvocations);
            for (CodeInvocation codeInvocation : reverseTrace) {
                String traceNode = toTraceNode(codeInvocation, reverseTrace);
                trace.add(traceNode);
            }

            return new Trace(trace);
        }

        return null;
    }

    private static String toTraceNode(CodeInvocation codeInvocation, List<CodeInvocation> reverseTrace) {
        String methodName = codeInvocation.getMethodName();
        String invocationType = getInvocationType(codeInvocation, reverseTrace);
        return String.format("%s (%s)", methodName, invocationType);
    }

    private static String getInvocationType(CodeInvocation codeInvocation, List<CodeInvocation> reverseTrace) {
        // The position is found by indexOf, which compares by equals, and only the final reversed
        // position gets the "vulnerability" label. Every other node uses its invocation type name
        // in lower case.
        int index = reverseTrace.indexOf(codeInvocation);
        if (index == reverseTrace.size() - 1) {
            return "vulnerability";
        }

        return codeInvocation.getInvocationType().name().toLowerCase();
    }

    private static Shield getShield(VulnerabilityAnalysisResult analysisResult, String vulId) {
        Map<String, Collection<VulnerableElement>> vulElementsMap = analysisResult.getVulnerableElements();
        Map<String, VulnerabilityAnalysisResult.Status> vulElementStatusMap = analysisResult.getVulnerableElementsStatus();
        VulnerabilityAnalysisResult.Status status = vulElementStatusMap.get(vulId);
        // Only SUCCESS yields a shield; a missing or other status returns null, which excludes the
        // vulnerability. With SUCCESS, a non-empty element collection means REACHABLE, and a null
        // or empty one means UNREACHABLE.
        if (VulnerabilityAnalysisResult.Status.SUCCESS.equals(status)) {
            Collection<VulnerableElement> vulElements = vulElementsMap.get(vulId);
            if (!CollectionUtils.isEmpty(vulElements)) {
                return Shield.REACHABLE;
            }
            else {
                return Shield.UNREACHABLE;
            }
        }

        return null;
    }

    private static MatchType getMatchType(DependencyInfo dependencyInfo) {
        String sha1 = dependencyInfo.getSha1();
        // ADDITIONAL_SHA1 is chosen whenever sha1 is null, even if additionalSha1 is null too.
        return sha1 != null ? MatchType.SHA1 : MatchType.ADDITIONAL_SHA1;
    }

    private static String getId(DependencyInfo dependencyInfo) {
        String sha1 = dependencyInfo.getSha1();
        String additionalSha1 = dependencyInfo.getAdditionalSha1();
        // Returns null when both hashes are absent.
        return sha1 != null ? sha1 : additionalSha1;
    }

    public static void makeParentDir(File file) throws IOException {
        // Canonicalising resolves a relative path against the working directory, so a parent
        // exists even for a bare file name such as "results.json".
        File canonicalFile = file.getCanonicalFile();
        logger.debug("Making parent dir {}", canonicalFile);
        File parentFile = canonicalFile.getParentFile();
        if (parentFile != null) {
            //noinspection ResultOfMethodCallIgnored
            parentFile.mkdirs();
        }
        else {
            logger.debug("Failed to make parent dir {}", canonicalFile);
        }
    }

    public static File getOutputFile(Path outputDir, String fileName) {
        if (outputDir == null) {
            // With no output directory given, files go to the reachability "out" folder under the
            // system temp directory.
            outputDir = TempDirUtils.outDir();
        }
        return outputDir.resolve(fileName).toFile();
    }

}
