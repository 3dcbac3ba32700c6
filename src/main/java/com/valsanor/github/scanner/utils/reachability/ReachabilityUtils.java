/*
 * Runs reachability analysis on a scanned project's dependencies through PrioritizeClient and
 * reports the outcome through WsConnector.echoLogs. reachabilityAnalysis picks the valid
 * languages, builds the client and calls prioritize; in a real run it then replaces the project's
 * dependencies with the enriched ones. Finally it flattens the dependency tree and echoes shield
 * counts in total and per language. The instance carries state across calls: preFailures (package
 * managers that already failed), the injected scaRes, and a reachabilityFailure flag that
 * logReachabilityScanMetrics reports later, together with per-language figures read from a JSON
 * metrics file in the temp directory. scaRes must be set before analysis (unless pre-failures are
 * skipped) and before metrics are sent, since both paths read it.
 */
package com.valsanor.github.scanner.utils.reachability;

import com.google.common.collect.Sets;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.soltavex.prioritize.common.client.PrioritizeClient;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Language;
import com.soltavex.prioritize.common.utils.DependencyUtils;
import com.lorlerix.jsdk.api.utils.WsApiException;
import com.valsanor.common.logging.LogContext;
import com.valsanor.common.results.ScaRes;
import com.valsanor.github.scanner.connector.ws.service.WsConnector;
import com.valsanor.github.scanner.model.AgentInfo;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.SupportedAgents;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.agent.via.api.VulnerableElement;

public class ReachabilityUtils {
    private static final Logger logger = LoggerFactory.getLogger(ReachabilityUtils.class);
    /**
     * Base of the metrics file path that parseScanMetrics reads: <temp
     * dir>/reachability/out/scanMetrics.json.
     */
    private static final String SYSTEM_TMP = FileUtils.getTempDirectoryPath();
    private static final String REACHABILITY = "reachability";
    private static final String OUT = "out";
    private static final String SCAN_METRICS_JSON = "scanMetrics.json";
    /**
     * The keys SHA1, VULNERABILITY and STATUS label the fields of one yellow-shield failure entry
     * built by getVulData.
     */
    private static final String SHA1 = "SHA1";
    private static final String VULNERABILITY = "VULNERABILITY";
    private static final String STATUS = "STATUS";
    private static final String TOTAL = "TOTAL";
    private static final String JAVA = "JAVA";
    private static final String JS = "JS";
    private static final String PYTHON = "PYTHON";
    private static final String DOTNET = "DOTNET";
    /**
     * These suffixes are joined to a group prefix by joinKey, giving result keys such as
     * JAVA_RED_SHIELDS or TOTAL_FAILURES.
     */
    private static final String RED_SHIELDS = "RED_SHIELDS";
    private static final String GREEN_SHIELDS = "GREEN_SHIELDS";
    private static final String YELLOW_SHIELDS = "YELLOW_SHIELDS";
    private static final String FAILURES = "FAILURES";
    private static final String VULS = "VULS";

    /**
     * Holds the given base URL with "/agent" appended; it becomes the server URL in every
     * PrioritizeRequest.Configuration.
     */
    private final String wssUrl;
    @Setter
    private ScaRes scaRes;
    /**
     * Package-manager names that failed before reachability ran; setPreFailures replaces the set,
     * and getPreFailures adds scaRes failures to it.
     */
    private Set<String> preFailures;
    /**
     * Set to true only in runReachability's catch block and never reset in this class, so it
     * reports whether any run on this instance failed.
     */
    private boolean reachabilityFailure;
    private final WsConnector wsConnector;

    public ReachabilityUtils(String wssUrl, WsConnector wsConnector) {
        this.wssUrl = wssUrl + "/agent";
        this.wsConnector = wsConnector;
        preFailures = new HashSet<>();
    }

    /**
     * Keeps only the map keys and replaces the whole set, which also drops names that
     * getPreFailures had merged in from scaRes.
     */
    public void setPreFailures(Map<String, ArrayList<Object>> failures) {
        preFailures = new HashSet<>(failures.keySet());
    }

    /**
     * Maps failed package-manager names to the language they block. For example, a "yarn" entry
     * makes JAVA_SCRIPT a pre-failure and "gradle" makes JAVA one. Any language not listed here is
     * never a pre-failure.
     */
    public boolean isPreFailure(Language language) {
        if (Language.JAVA.equals(language)) {
            return preFailures.contains("maven") ||
                    preFailures.contains("gradle") ||
                    preFailures.contains("ant");
        }
        if (Language.JAVA_SCRIPT.equals(language)) {
            return preFailures.contains("npm") ||
                    preFailures.contains("yarn") ||
                    preFailures.contains("pnpm") ||
                    preFailures.contains("bower");
        }
        if (Language.PYTHON.equals(language)) {
            return preFailures.contains("python") ||
                    preFailures.contains("conda") ||
                    preFailures.contains("pip") ||
                    preFailures.contains("pipenv") ||
                    preFailures.contains("poetry");
        }
        if (Language.DOTNET.equals(language)) {
            return preFailures.contains("nuget") ||
                    preFailures.contains("nuget-csproj") ||
                    preFailures.contains("nuget-nuspec") ||
                    preFailures.contains("nuget-packages");
        }
        return false;
    }

    /**
     * A dry-run-only request analyses every Language value. Otherwise the supported languages are
     * used, minus those with a pre-failure unless the ignore flag is set. Example: supported
     * {JAVA, PYTHON} with preFailures {"pip"} gives {JAVA}.
     */
    private Set<Language> getValidLanguages(LogContext logContext, SourceControlScanRequest request) {
        if (request.isReachabilityDryRunOnly()) {
            // In case it's only reachability dry run - no need to filter valid languages
            return Sets.newHashSet(Language.values());
        }
        Set<Language> languages = getSupportedLanguages(logContext, request);
        logger.info(LogScannerUtils.printCustomLog(logContext, "REACHABILITY_SUPPORTED_LANGUAGES", languages.toString()));
        if (ignorePreFailures()) {
            logger.info(LogScannerUtils.formatLogMessage(logContext, "Ignore reachability pre-failures"));
        } else {
            // Also merges scaRes failed package managers into preFailures as a side effect.
            Set<Language> preFailures = getPreFailures(languages);
            languages.removeAll(preFailures);
        }
        return languages;
    }

    /**
     * Checks every Language value, not only the supported ones; logReachabilityScanMetrics uses
     * this for its PRE_FAILURES entry.
     */
    private Set<Language> getPreFailures() {
        Set<Language> languages = Sets.newHashSet(Language.values());
        return getPreFailures(languages);
    }

    /**
     * When scaRes is enabled, its failed package managers are added to preFailures before
     * filtering, so later isPreFailure calls see them too.
     */
    private Set<Language> getPreFailures(Set<Language> languages) {
        if (scaRes.isScaResEnabled()) {
            preFailures.addAll(scaRes.getFailedPms());
        }
        return languages.stream().filter(this::isPreFailure).collect(Collectors.toSet());
    }

    private boolean ignorePreFailures() {
        // Defaults to "false"; Boolean.parseBoolean yields true only for "true" in any letter
        // case, and any other value keeps pre-failure filtering on.
        String ignorePreFailure = ConfigurationMgr.getString("ignore.reachability.preFailure", "false");
        return Boolean.parseBoolean(ignorePreFailure);
    }

    /**
     * Enabled reachability wins over dry run. A dry run still calls prioritize and echoes results
     * but leaves projectInfo's dependencies untouched. With both flags off nothing runs.
     */
    public void reachabilityAnalysis(LogContext logContext, SourceControlScanRequest request, File directory,
                                     AgentProjectInfo projectInfo) {
        if (request.isEnableReachability()) {
            runReachability(logContext, request, directory, projectInfo, true);
        } else if (request.isReachabilityDryRun()) {
            runReachability(logContext, request, directory, projectInfo, false);
        }
    }

    private void runReachability(LogContext logContext, SourceControlScanRequest request, File directory,
                                 AgentProjectInfo projectInfo, boolean enrichUpdateRequest) {
        // Any exception from building the client, from prioritize or from computing results is
        // caught here and only sets reachabilityFailure, so the scan continues with the original
        // dependencies.
        try {
            PrioritizeClient prioritizeClient = getPrioritizeClient(logContext, request, directory, projectInfo);
            Collection<DependencyInfo> enrichedDepInfos = prioritizeClient.prioritize();
            if (enrichUpdateRequest) {
                // Copies the enriched results into a new LinkedList that replaces the project's
                // dependency collection.
                projectInfo.setDependencies(new LinkedList<>(enrichedDepInfos));
            }
            logReachabilityResults(logContext, enrichedDepInfos, request);
        } catch (Exception e) {
            reachabilityFailure = true;
            logger.error(LogScannerUtils.formatLogMessage(logContext, "Reachability analysis failure"), e);
        }
    }

    private PrioritizeClient getPrioritizeClient(LogContext logContext, SourceControlScanRequest request,
                                                 File directory, AgentProjectInfo projectInfo) {
        // Pre-failure filtering happens here, so a language whose package manager failed is not
        // passed to the client.
        Set<Language> validLanguages = getValidLanguages(logContext, request);
        logger.info(LogScannerUtils.printCustomLog(logContext, "REACHABILITY_VALID_LANGUAGES", validLanguages.toString()));
        Collection<DependencyInfo> dependencies = projectInfo.getDependencies();
        Path srcRoot = directory.toPath();
        PrioritizeRequest.Configuration configuration = getReachabilityConfig(request);
        return new PrioritizeClient(validLanguages, dependencies, srcRoot, configuration);
    }

    /**
     * Credentials come from the request. Cloud storage is turned off for on-prem origins, and the
     * S3 settings are taken from configuration keys that depend on that same on-prem decision.
     */
    private PrioritizeRequest.Configuration getReachabilityConfig(SourceControlScanRequest request) {
        String orgToken = request.getOrgToken();
        String userKey = request.getUserKey();
        boolean onPrem = isOnPrem(request);
        PrioritizeRequest.S3Config s3Config = getS3Config(onPrem);
        PrioritizeRequest.Configuration configuration = new PrioritizeRequest.Configuration(orgToken, userKey, wssUrl);
        configuration.setCloudStorage(!onPrem);
        configuration.setS3Config(s3Config);
        return configuration;
    }

    /**
     * Each setting is applied only when its configuration key is present, so a missing key leaves
     * the S3Config default. On-prem reads endpoint, bucket, key prefix, region and both
     * credentials from reachability.aws.s3.* keys; otherwise only the aws.s3 access key and secret
     * are read.
     */
    private PrioritizeRequest.S3Config getS3Config(boolean onPrem) {
        PrioritizeRequest.S3Config s3Config = new PrioritizeRequest.S3Config();
        if (onPrem) {
            String endpoint = ConfigurationMgr.getString("reachability.aws.s3.endpoint");
            if (endpoint != null) {
                s3Config.setEndpoint(endpoint);
            }
            String bucket = ConfigurationMgr.getString("reachability.aws.s3.bucket");
            if (bucket != null) {
                s3Config.setBucket(bucket);
            }
            String keyPrefix = ConfigurationMgr.getString("reachability.aws.s3.key.prefix");
            if (keyPrefix != null) {
                s3Config.setKeyPrefix(keyPrefix);
            }
            String region = ConfigurationMgr.getString("reachability.aws.s3.region");
            if (region != null) {
                s3Config.setRegion(region);
            }
            String accessKey = ConfigurationMgr.getString("reachability.aws.s3.access.key");
            if (accessKey != null) {
                s3Config.setAccessKey(accessKey);
            }
            String secretKey = ConfigurationMgr.getString("reachability.aws.s3.secret.key");
            if (secretKey != null) {
                s3Config.setSecretKey(secretKey);
            }
        } else {
            String accessKey = ConfigurationMgr.getString("aws.s3.access.key");
            if (accessKey != null) {
                s3Config.setAccessKey(accessKey);
            }
            String secretKey = ConfigurationMgr.getString("aws.s3.access.secret");
            if (secretKey != null) {
                s3Config.setSecretKey(secretKey);
            }
        }
        return s3Config;
    }

    private boolean isOnPrem(SourceControlScanRequest request) {
        // A request counts as on-prem when its origin is one of SupportedAgents.getOPAgents().
        return SupportedAgents.getOPAgents().contains(request.getRequestOrigin());
    }

    /**
     * Builds scan-wide log fields once, then echoes one REACHABILITY_SCAN_METRICS entry per
     * language found in the metrics file. If the file is missing or empty it sends a single entry
     * with LANGUAGE=NONE. Any exception, including a failed echo, is caught and logged only at
     * debug level, so metrics never fail the scan.
     */
    public void logReachabilityScanMetrics(LogContext logContext, SourceControlScanRequest request, AgentProjectInfo projectInfo,
                                           long totalScanDurationMillis, long depResolverDurationMillis) {
        try {
            Map<String, String> scanLogs = LogScannerUtils.getBaseLogs(request);
            scanLogs.put("ENABLE_REACHABILITY", String.valueOf(request.isEnableReachability()));
            scanLogs.put("REACHABILITY_DRY_RUN", String.valueOf(request.isReachabilityDryRun()));
            scanLogs.put("TOTAL_SCAN_DURATION_MILLIS", String.valueOf(totalScanDurationMillis));
            scanLogs.put("PSB_DURATION_MILLIS", String.valueOf(getPsbDurationMillis()));
            scanLogs.put("DEP_RESOLVER_DURATION_MILLIS", String.valueOf(depResolverDurationMillis));
            scanLogs.put("DEPENDENCY_TYPES", String.valueOf(getDependencyTypes(projectInfo)));
            // getPreFailures here also merges scaRes failed package managers into preFailures.
            scanLogs.put("PRE_FAILURES", String.valueOf(getPreFailures()));
            scanLogs.put("DEPENDENCY_COUNT", String.valueOf(getDependencyCount(projectInfo)));
            scanLogs.put("REACHABILITY_FAILURE", String.valueOf(reachabilityFailure));

            Map<String, Map<String, Object>> scanMetrics = parseScanMetrics();
            if (!scanMetrics.isEmpty()) {
                // Loops over every Language value; sendLanguageMetrics skips names the file has no
                // entry for.
                for (Language language : Language.values()) {
                    sendLanguageMetrics(logContext, request, scanLogs, scanMetrics, language.name());
                }
            } else {
                scanLogs.put("LANGUAGE", "NONE");
                wsConnector.echoLogs(logContext, request.getOrgToken(), request.getUserKey(), new AgentInfo(),
                        scanLogs, "REACHABILITY_SCAN_METRICS");
            }
        } catch (Exception e) {
            logger.debug(LogScannerUtils.formatLogMessage(logContext, "failed to send reachability scan metrics: {}"), e.getMessage());
        }
    }

    /**
     * Counts distinct nodes across the whole dependency tree, not only top-level dependencies.
     */
    private int getDependencyCount(AgentProjectInfo projectInfo) {
        Collection<DependencyInfo> dependencyInfos = projectInfo.getDependencies();
        Collection<DependencyInfo> flatDepInfos = getFlatDepInfos(dependencyInfos);
        return flatDepInfos.size();
    }

    /**
     * Collects the distinct dependency types across the flattened tree; dependencies with a null
     * type are dropped.
     */
    private Set<DependencyType> getDependencyTypes(AgentProjectInfo projectInfo) {
        Collection<DependencyInfo> dependencyInfos = projectInfo.getDependencies();
        Collection<DependencyInfo> flatDepInfos = getFlatDepInfos(dependencyInfos);
        return flatDepInfos.stream()
                .map(DependencyInfo::getDependencyType)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * PSB_DURATION holds minutes as a decimal string; for example "1.5" becomes 1.5 × 60 × 1000 =
     * 90000 ms. longValue drops any fractional millisecond. A missing value gives 0, and a
     * non-numeric one throws NumberFormatException, which the caller's try block catches.
     */
    private long getPsbDurationMillis() {
        String psbDurationMin = scaRes.getScmPairs().get("PSB_DURATION");
        if (psbDurationMin != null) {
            double psbDurationDouble = Double.parseDouble(psbDurationMin);
            return Double.valueOf(psbDurationDouble * 60.0 * 1000.0).longValue();
        }
        return 0;
    }

    private void sendLanguageMetrics(LogContext logContext, SourceControlScanRequest request, Map<String, String> scanLogs,
                                     Map<String, Map<String, Object>> scanMetrics, String language) throws WsApiException {
        Map<String, Object> languageMetrics = scanMetrics.get(language);
        if (languageMetrics != null) {
            Map<String, String> languageLogs = getLanguageLogs(languageMetrics, language);
            // Scan-wide fields are put after the language fields, so on any shared key the
            // scan-wide value wins.
            languageLogs.putAll(scanLogs);
            wsConnector.echoLogs(logContext, request.getOrgToken(), request.getUserKey(), new AgentInfo(),
                    languageLogs, "REACHABILITY_SCAN_METRICS");
        }
    }

    /**
     * String.valueOf turns a metric missing from the file into the text "null". Numbers parsed by
     * Gson into Object arrive as Double, so 1200 is logged as "1200.0".
     */
    private Map<String, String> getLanguageLogs(Map<String, Object> languageMetrics, String language) {
        Map<String, String> languageLogs = new HashMap<>();
        languageLogs.put("LANGUAGE", language);
        languageLogs.put("LANGUAGE_DURATION_MILLIS", String.valueOf(languageMetrics.get("totalDurationMillis")));
        languageLogs.put("ANALYSIS_DURATION_MILLIS", String.valueOf(languageMetrics.get("analysisDurationMillis")));
        languageLogs.put("PARSE_ENTRY_EDGES_DURATION_MILLIS", String.valueOf(languageMetrics.get("parseEntryEdgesDurationMillis")));
        languageLogs.put("BUILD_DEP_GRAPHS_DURATION_MILLIS", String.valueOf(languageMetrics.get("buildDepGraphsDurationMillis")));
        languageLogs.put("LOCAL_CACHE_HITS", String.valueOf(languageMetrics.get("localCacheHits")));
        languageLogs.put("GLOBAL_CACHE_HITS", String.valueOf(languageMetrics.get("globalCacheHits")));
        languageLogs.put("GLOBAL_CACHE_MISSES", String.valueOf(languageMetrics.get("globalCacheMisses")));
        languageLogs.put("VULS_DETECTED", String.valueOf(getVulsDetected(languageMetrics)));
        languageLogs.put("INVALID_DEP_FAILURE", String.valueOf(languageMetrics.get("invalidDepFailure")));
        languageLogs.put("TOTAL_MEMORY_USAGE_MB", String.valueOf(languageMetrics.get("totalMemoryUsageMb")));
        languageLogs.put("BAD_ELEMENT_VULS", getBadElementVuls(languageMetrics));
        return languageLogs;
    }

    /**
     * Rewrites the map text into a bracketed list with no spaces. Example: "{a=[x, y], b=[z]}"
     * becomes "[a=[x, y], b=[z]]" after the brace swaps, then "[a=[x, y]; b=[z]]", and finally
     * "[a=[x,y];b=[z]]"; commas inside an inner list stay.
     */
    private String getBadElementVuls(Map<String, Object> languageMetrics) {
        String badElementVuls = String.valueOf(languageMetrics.get("badElementVuls"));
        if (badElementVuls != null) {
            return badElementVuls.replace("{", "[").replace("}", "]").replace("],", "];").replace(" ", "");
        }
        return "";
    }

    /**
     * Reports how many entries vulsDetected holds; a missing value, or one that is not a
     * collection, counts as 0.
     */
    private static int getVulsDetected(Map<String, Object> languageMetrics) {
        Object vulsDetected = languageMetrics.get("vulsDetected");
        if (vulsDetected instanceof Collection) {
            Collection<?> vulsDetectedCollection = (Collection<?>) vulsDetected;
            return CollectionUtils.size(vulsDetectedCollection);
        }
        return 0;
    }

    /**
     * The TypeToken keeps the generic map type for Gson, which maps each language name to its
     * metrics object. A missing file yields an empty map, and the caller then sends the NONE
     * entry.
     */
    private Map<String, Map<String, Object>> parseScanMetrics() throws IOException {
        Type type = new TypeToken<Map<String, LinkedTreeMap<String, Object>>>() {
        }.getType();
        File scanMetrics = Paths.get(SYSTEM_TMP, REACHABILITY, OUT, SCAN_METRICS_JSON).toFile();
        if (scanMetrics.isFile()) {
            String json = FileUtils.readFileToString(scanMetrics, StandardCharsets.UTF_8);
            return new Gson().fromJson(json, type);
        }
        return new HashMap<>();
    }

    /**
     * Echo failures are logged here and not rethrown, so they don't set reachabilityFailure;
     * exceptions from computing the results still reach runReachability.
     */
    private void logReachabilityResults(LogContext logContext, Collection<DependencyInfo> enrichedDepInfos, SourceControlScanRequest request) {
        String orgToken = request.getOrgToken();
        String userKey = request.getUserKey();
        Map<String, String> reachabilityResults = getReachabilityResults(enrichedDepInfos, request);
        try {
            wsConnector.echoLogs(logContext, orgToken, userKey, new AgentInfo(), reachabilityResults, "REACHABILITY_RESULTS");
        } catch (WsApiException e) {
            logger.error(LogScannerUtils.formatLogMessage(logContext, "Reachability echo logs failure"), e);
        }
    }

    /**
     * Flattens the enriched tree and keeps only analyzed dependencies. It then adds TOTAL counts
     * over all of them and counts for each of the four language groups. A dependency whose type
     * fits no group is counted only under TOTAL.
     */
    private Map<String, String> getReachabilityResults(Collection<DependencyInfo> enrichedDepInfos,
                                                       SourceControlScanRequest request) {
        Map<String, String> baseLogs = LogScannerUtils.getBaseLogs(request);
        Set<DependencyInfo> analyzedDepInfos = getAnalyzedDepInfos(enrichedDepInfos);
        baseLogs.putAll(getTotalReachabilityResults(analyzedDepInfos));
        baseLogs.putAll(getJavaReachabilityResults(analyzedDepInfos));
        baseLogs.putAll(getJsReachabilityResults(analyzedDepInfos));
        baseLogs.putAll(getPythonReachabilityResults(analyzedDepInfos));
        baseLogs.putAll(getDotnetReachabilityResults(analyzedDepInfos));
        return baseLogs;
    }

    private Map<String, String> getTotalReachabilityResults(Collection<DependencyInfo> dependencyInfos) {
        ReachabilityStats reachabilityStats = getReachabilityStats(dependencyInfos);
        Map<String, String> totalResult = toReachabilityResults(reachabilityStats, TOTAL);
        // Only the TOTAL group carries a failure list: comma-joined entries in HashSet order, each
        // shaped like [STATUS=...;SHA1=...;VULNERABILITY=...].
        totalResult.put(joinKey(TOTAL, FAILURES), String.join(",", reachabilityStats.getFailures()));
        return totalResult;
    }

    private Map<String, String> getJavaReachabilityResults(Collection<DependencyInfo> dependencyInfos) {
        ReachabilityStats javaReachabilityStats = getJavaReachabilityStats(dependencyInfos);
        return toReachabilityResults(javaReachabilityStats, JAVA);
    }

    private Map<String, String> getJsReachabilityResults(Collection<DependencyInfo> dependencyInfos) {
        ReachabilityStats jsReachabilityStats = getJsReachabilityStats(dependencyInfos);
        return toReachabilityResults(jsReachabilityStats, JS);
    }

    private Map<String, String> getPythonReachabilityResults(Collection<DependencyInfo> dependencyInfos) {
        ReachabilityStats pythonReachabilityStats = getPythonReachabilityStats(dependencyInfos);
        return toReachabilityResults(pythonReachabilityStats, PYTHON);
    }

    private Map<String, String> getDotnetReachabilityResults(Collection<DependencyInfo> dependencyInfos) {
        ReachabilityStats dotnetReachabilityStats = getDotnetReachabilityStats(dependencyInfos);
        return toReachabilityResults(dotnetReachabilityStats, DOTNET);
    }

    /**
     * getShield always returns exactly one of the three shields, so prefix_VULS always equals the
     * sum of the red, green and yellow counts.
     */
    private Map<String, String> toReachabilityResults(ReachabilityStats reachabilityStats, String prefix) {
        Map<String, String> result = new HashMap<>();
        result.put(joinKey(prefix, VULS), Integer.toString(reachabilityStats.getTotalVuls()));
        result.put(joinKey(prefix, RED_SHIELDS), Integer.toString(reachabilityStats.getRedShields()));
        result.put(joinKey(prefix, GREEN_SHIELDS), Integer.toString(reachabilityStats.getGreenShields()));
        result.put(joinKey(prefix, YELLOW_SHIELDS), Integer.toString(reachabilityStats.getYellowShields()));
        return result;
    }

    /**
     * For example, joinKey("JAVA", "VULS") returns "JAVA_VULS".
     */
    private static String joinKey(String prefix, String suffix) {
        return String.join("_", prefix, suffix);
    }

    /**
     * Each language group first filters by dependency type and then reuses getReachabilityStats,
     * so SHA1 de-duplication is applied separately within each group.
     */
    private ReachabilityStats getJavaReachabilityStats(Collection<DependencyInfo> enrichedDepInfos) {
        Set<DependencyInfo> javaDepInfos = getJavaDepInfos(enrichedDepInfos);
        return getReachabilityStats(javaDepInfos);
    }

    private ReachabilityStats getJsReachabilityStats(Collection<DependencyInfo> enrichedDepInfos) {
        Set<DependencyInfo> jsDepInfos = getJsDepInfos(enrichedDepInfos);
        return getReachabilityStats(jsDepInfos);
    }

    private ReachabilityStats getPythonReachabilityStats(Collection<DependencyInfo> enrichedDepInfos) {
        Set<DependencyInfo> pythonDepInfos = getPythonDepInfos(enrichedDepInfos);
        return getReachabilityStats(pythonDepInfos);
    }

    private ReachabilityStats getDotnetReachabilityStats(Collection<DependencyInfo> enrichedDepInfos) {
        Set<DependencyInfo> dotnetDepInfos = getDotnetDepInfos(enrichedDepInfos);
        return getReachabilityStats(dotnetDepInfos);
    }

    private Set<DependencyInfo> getJavaDepInfos(Collection<DependencyInfo> enrichedDepInfos) {
        return enrichedDepInfos.stream()
                .filter(ReachabilityUtils::isJavaDepType)
                .collect(Collectors.toSet());
    }

    private Set<DependencyInfo> getJsDepInfos(Collection<DependencyInfo> enrichedDepInfos) {
        return enrichedDepInfos.stream()
                .filter(ReachabilityUtils::isJsDepType)
                .collect(Collectors.toSet());
    }

    private Set<DependencyInfo> getPythonDepInfos(Collection<DependencyInfo> enrichedDepInfos) {
        return enrichedDepInfos.stream()
                .filter(ReachabilityUtils::isPythonDepType)
                .collect(Collectors.toSet());
    }

    private Set<DependencyInfo> getDotnetDepInfos(Collection<DependencyInfo> enrichedDepInfos) {
        return enrichedDepInfos.stream()
                .filter(ReachabilityUtils::isDotnetDepType)
                .collect(Collectors.toSet());
    }

    /**
     * JAVA, MAVEN and GRADLE dependency types all count as Java.
     */
    private static boolean isJavaDepType(DependencyInfo dependencyInfo) {
        DependencyType dependencyType = dependencyInfo.getDependencyType();
        return DependencyType.JAVA.equals(dependencyType) ||
                DependencyType.MAVEN.equals(dependencyType) ||
                DependencyType.GRADLE.equals(dependencyType);
    }

    /**
     * Only the NPM dependency type counts as JavaScript.
     */
    private static boolean isJsDepType(DependencyInfo dependencyInfo) {
        DependencyType dependencyType = dependencyInfo.getDependencyType();
        return DependencyType.NPM.equals(dependencyType);
    }

    /**
     * PYTHON and CONDA dependency types count as Python.
     */
    private static boolean isPythonDepType(DependencyInfo dependencyInfo) {
        DependencyType dependencyType = dependencyInfo.getDependencyType();
        return DependencyType.PYTHON.equals(dependencyType) ||
                DependencyType.CONDA.equals(dependencyType);
    }

    /**
     * Only the NUGET dependency type counts as .NET.
     */
    private static boolean isDotnetDepType(DependencyInfo dependencyInfo) {
        DependencyType dependencyType = dependencyInfo.getDependencyType();
        return DependencyType.NUGET.equals(dependencyType);
    }

    /**
     * Counts one result per vulnerability per distinct SHA1. A dependency that appears more than
     * once with the same SHA1 is counted only on its first analyzed occurrence, so totals are not
     * inflated by duplicates in the flattened set. Entries with no analysis result are skipped and
     * do not mark their SHA1 as visited. A dependency without a SHA1 goes by its additionalSha1.
     */
    private ReachabilityStats getReachabilityStats(Collection<DependencyInfo> dependencyInfos) {
        Set<String> failures = new HashSet<>();
        Set<String> visitedSha1s = new HashSet<>();
        int totalVuls = 0;
        int redShields = 0;
        int greenShields = 0;
        int yellowShields = 0;

        for (DependencyInfo dependencyInfo : dependencyInfos) {
            String sha1 = DependencyUtils.getHash(dependencyInfo.getSha1(), dependencyInfo.getAdditionalSha1());
            // The visited check comes first, so a repeated SHA1 is skipped before its analysis
            // result is examined.
            if (!visitedSha1s.contains(sha1) && isAnalyzedDepInfo(dependencyInfo)) {
                visitedSha1s.add(sha1);
                VulnerabilityAnalysisResult vulAnalysisResult = dependencyInfo.getVulnerabilityAnalysisResult();
                Map<String, VulnerabilityAnalysisResult.Status> vulElementsStatus = vulAnalysisResult.getVulnerableElementsStatus();
                Set<String> vuls = vulElementsStatus.keySet();
                for (String vul : vuls) {
                    // The match value belongs to the whole analysis result, so every failure entry
                    // from one dependency shares it.
                    String matchValue = vulAnalysisResult.getMatchValue();
                    Map<String, Collection<VulnerableElement>> vulElements = vulAnalysisResult.getVulnerableElements();
                    // elements is read by getShield only when the status is SUCCESS.
                    Collection<VulnerableElement> elements = vulElements.get(vul);
                    VulnerabilityAnalysisResult.Status status = vulElementsStatus.get(vul);
                    ShieldType shield = getShield(elements, status);
                    if (ShieldType.RED.equals(shield)) {
                        redShields++;
                    }
                    if (ShieldType.GREEN.equals(shield)) {
                        greenShields++;
                    }
                    if (ShieldType.YELLOW.equals(shield)) {
                        yellowShields++;
                        // Only yellow shields are recorded as failures; identical entries collapse
                        // because failures is a set.
                        failures.add(getVulData(matchValue, status, vul));
                    }
                    totalVuls++;
                }
            }
        }

        return new ReachabilityStats(totalVuls, redShields, greenShields, yellowShields, failures);
    }

    /**
     * The match value passed as sha1 is stored under the SHA1 key.
     */
    private String getVulData(String sha1, VulnerabilityAnalysisResult.Status status, String vul) {
        Map<String, String> vulData = new HashMap<>();
        vulData.put(STATUS, status.name());
        vulData.put(SHA1, sha1);
        vulData.put(VULNERABILITY, vul);
        return joinMessages(vulData);
    }

    /**
     * Example: entries STATUS=S, SHA1=h and VULNERABILITY=v produce
     * "[STATUS=S;SHA1=h;VULNERABILITY=v]", with fields in HashMap iteration order, which is not
     * fixed.
     */
    private String joinMessages(Map<String, String> messageMap) {
        String message = messageMap.entrySet().stream()
                .map(ReachabilityUtils::joinEquals)
                .collect(Collectors.joining(";"));
        return String.format("[%s]", message);
    }

    private static String joinEquals(Map.Entry<String, String> e) {
        return e.getKey() + "=" + e.getValue();
    }

    /**
     * Duplicates are removed using DependencyInfo equality, not SHA1; SHA1 de-duplication happens
     * later in getReachabilityStats.
     */
    private Set<DependencyInfo> getAnalyzedDepInfos(Collection<DependencyInfo> enrichedDepInfos) {
        Collection<DependencyInfo> flatDepInfos = getFlatDepInfos(enrichedDepInfos);
        return flatDepInfos.stream()
                .filter(ReachabilityUtils::isAnalyzedDepInfo)
                .collect(Collectors.toSet());
    }

    private static boolean isAnalyzedDepInfo(DependencyInfo dependencyInfo) {
        return dependencyInfo.getVulnerabilityAnalysisResult() != null;
    }

    /**
     * Public entry point that starts the traversal with an empty visited set.
     */
    public Collection<DependencyInfo> getFlatDepInfos(Collection<DependencyInfo> dependencyInfos) {
        return getFlatDepInfos(dependencyInfos, new HashSet<>());
    }

    /**
     * Breadth-first walk over the children. The visited set, based on DependencyInfo equality,
     * keeps cycles from looping and stops shared subtrees from being added twice. Example: A has
     * children B and C, and B also has child C; the result is {A, B, C}, with C's children queued
     * once.
     */
    private Collection<DependencyInfo> getFlatDepInfos(Collection<DependencyInfo> dependencyInfos, Set<DependencyInfo> visited) {
        Queue<DependencyInfo> worklist = new LinkedList<>(dependencyInfos);
        Set<DependencyInfo> flatDepInfos = new HashSet<>();
        while (!worklist.isEmpty()) {
            DependencyInfo dependencyInfo = worklist.poll();
            if (!isVisited(dependencyInfo, visited)) {
                visited.add(dependencyInfo);
                flatDepInfos.add(dependencyInfo);
                worklist.addAll(dependencyInfo.getChildren());
            }
        }
        return flatDepInfos;
    }

    private static boolean isVisited(DependencyInfo dependencyInfo, Set<DependencyInfo> visited) {
        return visited.contains(dependencyInfo);
    }

    /**
     * SUCCESS with at least one element that has a trace gives RED. SUCCESS with no traced
     * element, including an empty collection, gives GREEN. Any other status, including null, gives
     * YELLOW.
     */
    private ShieldType getShield(Collection<VulnerableElement> elements, VulnerabilityAnalysisResult.Status status) {
        if (VulnerabilityAnalysisResult.Status.SUCCESS.equals(status)) {
            boolean foundTrace = elements.stream().anyMatch(ReachabilityUtils::foundTrace);
            return foundTrace ? ShieldType.RED : ShieldType.GREEN;
        }
        return ShieldType.YELLOW;
    }

    private static boolean foundTrace(VulnerableElement vulElement) {
        return !vulElement.getVulnerabilityTraces().isEmpty();
    }

    /**
     * Sources are tried in order: the request's language list, then the
     * reachability.supported.languages setting, then the built-in default of JAVA, JAVA_SCRIPT and
     * PYTHON. DOTNET is analysed only when listed explicitly. A source whose entries all fail to
     * parse counts as empty and falls through to the next one.
     */
    public Set<Language> getSupportedLanguages(LogContext logContext, SourceControlScanRequest request) {
        String requestLanguages = request.getReachabilityLanguages();
        Set<Language> requestParsedLanguages = parseLanguages(logContext, requestLanguages);
        if (!requestParsedLanguages.isEmpty()) {
            return requestParsedLanguages;
        }
        String configLanguages = ConfigurationMgr.getString("reachability.supported.languages", "");
        logger.debug(LogScannerUtils.printCustomLog(logContext, "REACHABILITY_SUPPORTED_LANGUAGES", configLanguages));
        Set<Language> configParsedLanguages = parseLanguages(logContext, configLanguages);
        if (!configParsedLanguages.isEmpty()) {
            return configParsedLanguages;
        }
        return Sets.newHashSet(Language.JAVA, Language.JAVA_SCRIPT, Language.PYTHON);
    }

    /**
     * Splits on commas and drops entries that fail to parse. Example: "JAVA, PYTHON,foo" gives
     * {JAVA, PYTHON} and logs a warning for "foo". A blank or null string gives an empty set.
     */
    public Set<Language> parseLanguages(LogContext logContext, String languages) {
        Set<Language> result = new HashSet<>();
        if (StringUtils.isNotBlank(languages)) {
            String[] split = languages.split(",");
            for (String language : split) {
                Language parsedLanguage = parseLanguage(logContext, language);
                if (parsedLanguage != null) {
                    result.add(parsedLanguage);
                }
            }
        }
        return result;
    }

    /**
     * Matches the trimmed text against the enum constant names exactly, so "java" fails. A
     * space-only entry trims to an empty name, which also fails. Each failure logs a warning and
     * returns null instead of throwing.
     */
    public Language parseLanguage(LogContext logContext, String language) {
        if (StringUtils.isNotEmpty(language)) {
            String trimmedLanguage = language.trim();
            try {
                return Language.valueOf(trimmedLanguage);
            } catch (Exception e) {
                logger.warn(LogScannerUtils.formatLogMessage(logContext, "Failed to parse reachability language {}: {}"), language, e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Outcome per vulnerability: RED means a traced vulnerable element after a successful
     * analysis, GREEN means success with no traced element, and YELLOW means any non-success
     * status.
     */
    enum ShieldType {
        RED, GREEN, YELLOW
    }

    /**
     * Per-group counts returned by getReachabilityStats and turned into log fields by
     * toReachabilityResults; failures is filled in only when the counts are computed.
     */
    static class ReachabilityStats {
        int totalVuls;
        int redShields;
        int greenShields;
        int yellowShields;
        Set<String> failures;

        public ReachabilityStats(int totalVuls, int redShields, int greenShields, int yellowShields, Set<String> failures) {
            this.totalVuls = totalVuls;
            this.redShields = redShields;
            this.greenShields = greenShields;
            this.yellowShields = yellowShields;
            this.failures = failures;
        }

        public int getTotalVuls() {
            return totalVuls;
        }

        public int getRedShields() {
            return redShields;
        }

        public int getGreenShields() {
            return greenShields;
        }

        public int getYellowShields() {
            return yellowShields;
        }

        public Set<String> getFailures() {
            return failures;
        }
    }
}
