/*
 * Scans one checked-out repository directory for dependencies and reports the results to a remote
 * inventory service. scanDirectoryAndUpdate drives the whole flow. It builds the agent
 * configuration from the request and may run an external pre-scan builder ("psb") against host
 * rules and package-manager settings written to a temporary store. It then runs the agent scan on
 * a worker thread under a timeout, sends echo logs and runs reachability analysis, pushes an
 * inventory update with retries and a summary scan, and finally restores private-registry files.
 * Instance fields such as scaRes, psbEnable, scanSucceeded, scanSummaryInfo, contributionInfos and
 * scanFailType carry state from one step to the next, so an instance handles one scan at a time.
 * The three-argument constructor is required before scanning, because scanDirectoryAndUpdate
 * dereferences reachabilityUtils and wsConnector.
 */
package com.valsanor.github.scanner.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.common.base.Stopwatch;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.common.results.RepoRes;
import com.valsanor.common.results.ScaRes;
import com.valsanor.common.results.enums.LevelEnum;
import com.valsanor.common.results.enums.StageEnum;
import com.valsanor.common.results.scaResultsDTO.ScaResultsDTO;
import com.valsanor.github.scanner.ScmScannerInfo;
import com.valsanor.github.scanner.api.dto.ScanGitHubRepositoriesRequest;
import com.valsanor.github.scanner.connector.AmazonS3Connector;
import com.valsanor.github.scanner.connector.amzonS3Connector.amzonS3ConnectorImpl.AmazonS3ConnectorImpl;
import com.valsanor.github.scanner.connector.ws.service.WsConnector;
import com.valsanor.github.scanner.manager.impl.HostRulesManagerImpl;
import com.valsanor.github.scanner.model.AgentInfo;
import com.valsanor.github.scanner.model.SkipScanningStageConfiguration;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.queue.PublishResultsMsg;
import com.valsanor.github.scanner.model.queue.ScmPhase;
import com.valsanor.github.scanner.utils.ExtensionUtils;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.SCSLogContext;
import com.valsanor.github.scanner.utils.TimeUtils;
import com.valsanor.github.scanner.utils.cleaner.CleanerUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;
import com.valsanor.github.scanner.utils.reachability.ReachabilityUtils;
import com.valsanor.scanner.registry.PrivateRegistriesHandler;
import com.valsanor.scanner.registry.models.DependencyManagerSettingsFile;
import com.valsanor.scanner.registry.models.HostRule;
import com.valsanor.scanner.registry.models.PMSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.dispatch.SummaryScanRequest;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.dispatch.UpdateType;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.ProjectSetupStatus;
import org.lorlerix.agent.api.model.ProjectTag;
import org.lorlerix.agent.api.model.ResolverStepInfo;
import org.lorlerix.agent.api.model.ScanSummaryInfo;
import org.lorlerix.agent.api.model.StepInfo;
import org.lorlerix.agent.api.model.contribution.ContributionInfo;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.client.WssServiceException;
import org.lorlerix.agent.utils.ZipUtils;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.config.utils.FSAConfigProperties;
import org.lorlerix.fs.Main;
import org.lorlerix.fs.UnifiedAgentInfo;
import org.lorlerix.modules.ProjectsDetails;
import org.lorlerix.modules.ViaComponents;
import org.lorlerix.request.ProjectsSender;
import org.lorlerix.termination.SystemExit;
import org.lorlerix.utils.GitUtils;
import org.lorlerix.utils.Pair;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.shutdown.cleanup.CleanupManager;


/**
 * The flags read by isScanSucceeded and isUpdateSucceeded are only written during
 * scanDirectoryAndUpdate, so they describe the most recent scan run by this instance.
 */
public class GitScannerImpl implements Scanner {

    private static final Logger logger = LoggerFactory.getLogger(GitScannerImpl.class);
    private static final String LOG_ = "log_";
    private static final String WSZIP_EXTENSION = ".wszip";
    private static final String UNDERSCORE = "_";
    /**
     * Delay in milliseconds between inventory-update attempts; used when the
     * "scm.scanner.request.delay.time" setting is absent.
     */
    private static final int DEFAULT_SCM_SCANNER_UPDATE_DELAY = 5000;
    /**
     * Upper bound on update attempts, not on extra retries: with the default of 2, the update is
     * attempted at most twice.
     */
    private static final int DEFAULT_MAX_REQUEST_RETRIES = 2;
    /**
     * Default for the agent command timeout setting, copied into the agent configuration under
     * "commandTimeout".
     */
    private static final int MEND_UA_COMMAND_DEFAULT_TIMEOUT = 900;

    /**
     * These three values are written into every configuration built from scan parameters by
     * createConfigFile, after the request's own keys, so they replace any request value with the
     * same key.
     */
    private static final int ARCHIVE_EXTRACTION_DEPTH = 0;
    private static final boolean CASE_SENSITIVE_GLOB = false;
    private static final boolean PARTIAL_SHA1_MATCH = false;
    public static final String PLUGIN_VERSION = "20.4.1.1";

    private static final String DOWN_LINE = "\n";
    /**
     * Minutes to wait for the agent scan future before the scan is treated as timed out.
     */
    private static final int DEFAULT_SCAN_TIMEOUT_MINUTES = 120;

    public static final String SCAN_TOTAL_TIME = "SCAN_TOTAL_TIME";

    /**
     * Parsed with Boolean.parseBoolean, so the agent proxy stays off unless "proxy.for.ua" is set
     * to a case-insensitive "true".
     */
    private static final String PROXY_FOR_UA_DEFAULT = "false";
    /**
     * Bare command name of the pre-scan builder; used whenever neither a custom path nor a
     * downloaded copy is chosen, so it must then be resolvable on the process PATH.
     */
    private static final String PSB = "psb";
    /**
     * Minutes, kept as a String because it is the default for a string setting that runPSBPrepare
     * later parses and multiplies by 60.
     */
    private static final String PSB_DEFAULT_TIMEOUT_MIN = "120";

    /**
     * Prefix for every environment variable handed to the pre-scan builder; config keys are
     * appended to it after upper-casing.
     */
    private static final String MEND_SCA_ = "MEND_SCA_";
    private final String CONFIG_FILE_NAME = "lorlerix.config";
    private final ScmScannerInfo scmScannerInfo;
    /**
     * Shared singleton, so phase statuses added here from any scan accumulate in the same message
     * object.
     */
    private PublishResultsMsg publishResultsMsg = PublishResultsMsg.getInstance();
    /**
     * Always ends in "/agent", because the constructor appends it to the base URL it receives.
     */
    private final String wssUrl;
    private final String logFilePath;
    /**
     * Replaced at the start of each scanDirectoryAndUpdate call and then shared with
     * reachabilityUtils, so both write into the same result object.
     */
    private ScaRes scaRes;
    /**
     * Set by prepareToScan and reset to false when any pre-scan builder step throws; it decides
     * whether the agent's own pre-steps are disabled.
     */
    private boolean psbEnable;

    private boolean scanSucceeded;
    private boolean wssUpdateSucceeded;
    /**
     * Filled by scanDirectory after the agent scan; stays null if scanning never reached that
     * point, which makes getDepResolverDuration return 0.
     */
    private ScanSummaryInfo scanSummaryInfo;
    private List<ContributionInfo> contributionInfos;
    /**
     * Stays null on success; only runUAScanTaskThread assigns it, and determineLogFileNameSuffix
     * reads it.
     */
    private ScanFailType scanFailType;
    private WsConnector wsConnector;
    private ReachabilityUtils reachabilityUtils;

    /**
     * For example, a base URL of "X" is stored as "X/agent". This constructor alone leaves
     * wsConnector and reachabilityUtils null.
     */
    public GitScannerImpl(String wssUrl, String logFilePath) {
        this.wssUrl = wssUrl + "/agent";
        this.scmScannerInfo = new ScmScannerInfo();
        this.logFilePath = logFilePath;

    }

    /**
     * ReachabilityUtils receives the base URL exactly as passed, without the "/agent" suffix that
     * the delegated constructor adds to this.wssUrl.
     */
    public GitScannerImpl(WsConnector wssConnector, String wssUrl, String logFilePath) {
        this(wssUrl, logFilePath);
        this.wsConnector = wssConnector;
        this.reachabilityUtils = new ReachabilityUtils(wssUrl, wssConnector);
    }

    @Override
    public boolean isScanSucceeded() {
        return this.scanSucceeded;
    }

    @Override
    public boolean isUpdateSucceeded() {
        return this.wssUpdateSucceeded;
    }

    @Override
    public void scanDirectoryAndUpdate(LogContext logContext, SourceControlScanRequest request, File directory) {
        Map<String, String> extraPropertiesToInclude = new HashMap<>();
        AgentProjectInfo projectInfo = new AgentProjectInfo();
        PrivateRegistriesHandler privateRegistriesHandler = new PrivateRegistriesHandler();
        Stopwatch totalScanTimer = Stopwatch.createStarted();
        // scaRes must exist before prepareToScan runs, because the pre-scan builder path records
        // echo logs and failures into it, and reachabilityUtils is pointed at the same object.
        this.scaRes = ScaRes.initResults(logContext, request.isDetailedScaResultsInfo(), directory.getAbsolutePath());
        this.reachabilityUtils.setScaRes(scaRes);

        // A null result means the directory was null or the scan-parameter or config JSON could
        // not be parsed; the else branch then marks the project as failed without scanning.
        FSAConfigProperties fsaCfgProps = configFSA(logContext, directory, request);
        if (fsaCfgProps != null) {
            privateRegistriesHandler = prepareToScan(logContext, fsaCfgProps, request, directory);
            // psbEnable is still true here only when every pre-scan builder step completed without
            // throwing. In that case the agent's npm, nuget, maven, ruby and poetry pre-steps are
            // switched off in the same properties before the configuration manager is built from
            // them.
            if (psbEnable) {
                disableUAPreStep(fsaCfgProps);
            }

            logger.info(LogScannerUtils.formatLogMessage(logContext, "Starting the scan {}"), directory.getAbsoluteFile());

            FSAConfigurationManager fsaConfigurationManager = new FSAConfigurationManager(fsaCfgProps);
            scanDirectory(logContext, directory, request, projectInfo, extraPropertiesToInclude, fsaConfigurationManager);

        } else {
            // Marking FAILURE here is what skips the inventory update below; the summary scan and
            // the registry restore still run.
            projectInfo.setProjectSetupStatus(ProjectSetupStatus.FAILURE);
            logger.warn(LogScannerUtils.formatLogMessage(logContext, "Failed to start the scan"));
            logger.warn(LogScannerUtils.formatLogMessage(logContext, "Could not get the config file, please use a valid config file and try again"));
            this.scaRes.addScmFailure(StageEnum.RESOLUTION, LevelEnum.ERROR, "Invalid config file. Scan aborted.", 0);
        }

        // Results are loaded before sendScaResMap and reachability analysis run, so the DTO used
        // for the update reflects scaRes as it stood at this point.
        ScaResultsDTO scaResults = scaRes.loadScaResults();
        sendScaResMap(logContext, request);
        reachabilityUtils.reachabilityAnalysis(logContext, request, directory, projectInfo);

        // Logs are uploaded only when the context id is non-blank and the request is a production
        // request or the ws-on-ws flag is set.
        if (isValidCtx(logContext) && shouldSaveEventsLog(request)) {
            saveEventsLogToFile(logContext, request.getLogContext());
        }

        // The status is SUCCESS or FAILURE as set by runUAScanTaskThread, or FAILURE from the
        // config branch above.
        if (!ProjectSetupStatus.FAILURE.equals(projectInfo.getProjectSetupStatus())) {
            Collection<AgentProjectInfo> projectInfos = new ArrayList<>();
            projectInfos.add(projectInfo);
            if (!projectInfos.isEmpty()) {
                // With detailed results enabled, the loaded results are turned into extra
                // properties; otherwise the pre-scan builder's result object is sent as JSON under
                // "psbResults".
                if (scaRes.isScaResEnabled()) {
                    RepoRes.scaResToRepoRes(logContext, scaResults, extraPropertiesToInclude);
                } else {
                    String psbResults = new Gson().toJson(privateRegistriesHandler.getPsbResult());
                    extraPropertiesToInclude.put("psbResults", psbResults);
                }

                wssUpdateSucceeded = sendUpdateToLorleRix(logContext, projectInfos, request, extraPropertiesToInclude);
            } else {
                wssUpdateSucceeded = true;
                logger.info(LogScannerUtils.formatLogMessage(logContext, "Exiting, nothing to update"));
            }
        }

        // The summary is sent for every scan, including failed ones, so the service still receives
        // the project's setup status.
        Collection<AgentProjectInfo> summaryProjects = new ArrayList<>();
        summaryProjects.add(projectInfo);
        logger.info(LogScannerUtils.formatLogMessage(logContext, "Github repositories scan has finished sending data to LorleRix"));

        if (!summaryProjects.isEmpty()) {
            logger.info(LogScannerUtils.formatLogMessage(logContext, "SummaryProjects data size is : {}"), summaryProjects.size());
            sendSummaryScanToLorleRix(logContext, summaryProjects, request);
        }

        long startTime = System.currentTimeMillis();
        try {
            // Any exception while restoring registry files records a PRIVATE_REGISTRIES phase
            // status and returns early. The finally block still runs on that return, so metrics
            // are logged and the netrc file is deleted either way.
            privateRegistriesHandler.setRegistryFilesToRestore(scaRes.getScaResults());
            privateRegistriesHandler.restorePrivateRegistriesFiles(logContext);
        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            String HandlingTime = TimeUtils.getTimeDescription(startTime, endTime);
            String customMessage = getClass().getName() + " - restorePrivateRegistriesFiles - error while handling private registries";
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, customMessage));

            publishResultsMsg.addPhaseStatus(e.getMessage(), HandlingTime, 1, ScmPhase.PRIVATE_REGISTRIES);
            return;
        } finally {
            String endTime = TimeUtils.getTimeDescription(startTime, System.currentTimeMillis());
            logger.info(LogUtils.formatLogMessage(logContext, "Handling restore private registries took {}"), endTime);

            // Total time comes from the stopwatch started at the top of scanDirectoryAndUpdate;
            // resolver time is summed from the scan summary steps.
            this.reachabilityUtils.logReachabilityScanMetrics(logContext, request, projectInfo, getTotalScanDuration(totalScanTimer), getDepResolverDuration());
            CleanerUtils.deleteNetrcFile(logContext);
        }
    }

    /**
     * Milliseconds since the stopwatch was started.
     */
    private long getTotalScanDuration(Stopwatch totalScanTimer) {
        return totalScanTimer.elapsed().toMillis();
    }

    /**
     * Adds up the elapsed time of every sub-step under each resolver step. For example, resolver
     * steps with sub-steps of 100 and 200 ms and of 50 ms give 350. The result is 0 when there is
     * no summary info or no resolver steps.
     */
    private long getDepResolverDuration() {
        long result = 0;

        Set<StepInfo> stepInfos = getStepInfos();
        for (StepInfo stepInfo : stepInfos) {
            Collection<StepInfo> subStepInfos = stepInfo.getSubStepsInfo();

            for (StepInfo subStepInfo : subStepInfos) {
                long totalElapsedTime = subStepInfo.getTotalElapsedTime();
                result += totalElapsedTime;
            }
        }

        return result;
    }

    /**
     * Keeps only ResolverStepInfo entries. Collecting into a HashSet merges entries that compare
     * equal, so equal steps count once in the duration sum.
     */
    private Set<StepInfo> getStepInfos() {
        Set<StepInfo> stepInfos = new HashSet<>();

        if (this.scanSummaryInfo != null && this.scanSummaryInfo.getStepsSummaryInfo() != null) {
            stepInfos = this.scanSummaryInfo.getStepsSummaryInfo().stream().filter(x -> x instanceof ResolverStepInfo).collect(Collectors.toSet());
        }

        return stepInfos;
    }

    /**
     * A blank context id disables the events-log upload.
     */
    private static boolean isValidCtx(LogContext logContext) {
        String contextId = logContext.getContextId();
        return (StringUtils.isNotBlank(contextId));
    }

    private static boolean shouldSaveEventsLog(SourceControlScanRequest request) {
        return (ConfigurationMgr.isProdRequest(request) || isWsOnWsScan());
    }

    /**
     * Any value other than a case-insensitive "true", including an absent setting, yields false.
     */
    private static boolean isWsOnWsScan() {

        final String wsOnWsScan = ConfigurationMgr.getString("ws.on.ws.scan", "false");
        return Boolean.parseBoolean(wsOnWsScan);
    }

    /**
     * Host rules are read first and persisted last, whether or not the pre-scan builder runs or
     * fails. The builder's store directory sits beside the scanned directory; for example, a scan
     * of /w/repo uses /w/.psb.
     */
    private PrivateRegistriesHandler prepareToScan(LogContext logContext, FSAConfigProperties fsaCfgProps, SourceControlScanRequest request, File directory) {
        HostRulesManagerImpl hostRulesManager = new HostRulesManagerImpl();
        Map<String, String> registryFileToOriginPathHistory = new HashMap<>();
        String wsScmDir = directory.getParent();

        // get host rules
        List<HostRule> hostRules = hostRulesManager.readHostRules(logContext, request, directory);

        // store hostrules and dependencyManagerFiles for psb
        this.psbEnable = isPsbScan(logContext);
        // Inside the try, the steps must run in order: write host rules and package-manager
        // settings to the store, pick the builder binary, build its environment, run it, and read
        // its result from the store. Any exception turns psbEnable off so the agent keeps its own
        // pre-steps. The finally block removes the store directory, so the settings files do not
        // outlive this call.
        if (this.psbEnable) {
            // get dependencyManagerFiles
            Path psbStoreDir = Paths.get(wsScmDir, ".psb");
            try {
                Map<String, PMSettings> dependencyManagerFiles = hostRulesManager.readDependencyManagerFiles(logContext, request);
                storeFilesForPSB(logContext, psbStoreDir, hostRules, dependencyManagerFiles);

                String psb = persistPSBVersion(logContext, request.getPersistVersionPSB(), wsScmDir);

                Map<String, String> psbEnvVar = preparePSB(logContext, fsaCfgProps, request, directory);

                invokePSBPrepare(logContext, psbStoreDir, directory.getAbsoluteFile(), request, psbEnvVar, psb);

                hostRulesManager.handlePSBResult(logContext, psbStoreDir.toString(), scaRes);
            } catch (Exception e) {
                logger.debug(LogScannerUtils.formatLogMessage(logContext, "Failed to run psb: " + e.getMessage()));
                this.psbEnable = false;
            } finally {
                deletePSBStoreDir(logContext, psbStoreDir);
            }
        }

        // persist host rules
        PrivateRegistriesHandler privateRegistriesHandler = hostRulesManager.persistHostRules(logContext, directory, request, registryFileToOriginPathHistory, hostRules);

        logger.debug(LogScannerUtils.formatLogMessage(logContext, "prepareToScan - End"));

        return privateRegistriesHandler;
    }

    /**
     * Duration is recorded in minutes with four decimals; for example, 90 seconds (9e10 ns)
     * becomes "1.5000".
     */
    private void invokePSBPrepare(LogContext logContext, Path psbStoreDir, File projectDir, SourceControlScanRequest request, Map<String, String> psbEnvVar, String psb) {
        long psbStartTime = System.nanoTime();
        int psbExitCode = runPSBPrepare(logContext, psbStoreDir, projectDir, request, psbEnvVar, psb);
        long psbEndTime = System.nanoTime();
        logger.info(LogScannerUtils.formatLogMessage(logContext, "pre-scan builder exit code: " + psbExitCode));
        this.scaRes.addEchoLog("PSB_DURATION", String.format("%.4f", (double) (psbEndTime - psbStartTime) / 1e9 / 60.0));
        this.scaRes.addEchoLog("PSB_EXIT_CODE", String.valueOf(psbExitCode));
    }

    /**
     * Creating the directory throws if it already exists. In that case the existing directory is
     * reused, and writing stops only when the directory is really absent.
     */
    private void storeFilesForPSB(LogContext logContext, Path psbStoreDir, List<HostRule> hostRules, Map<String, PMSettings> pmSettings) {
        try {
            Files.createDirectory(psbStoreDir);
        } catch (Exception e) {
            logger.debug(LogScannerUtils.formatLogMessage(logContext, "Failed to create store dir for psb: " + e.getMessage()));
            if (Files.notExists(psbStoreDir)) {
                return;
            }
        }

        // store hostRules
        try {
            // A failure to write host rules is logged at debug level only, and the package-manager
            // files are still written.
            File hostRulesJson = new File(psbStoreDir.toString(), "hostRules.json");
            new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(hostRulesJson, hostRules);
        } catch (Exception e) {
            logger.debug(LogScannerUtils.formatLogMessage(logContext, "Failed to store host rules for psb: " + e.getMessage()));
        }

        // store pmSettings
        writePMFiles(logContext, psbStoreDir, pmSettings);
    }

    /**
     * Each map key becomes a subdirectory name under the store. Keys that resolve outside the
     * store, or to the store itself (such as "", ".." or "../x"), are skipped. A subdirectory that
     * cannot be created, including one that already exists, skips that manager entirely.
     */
    private void writePMFiles(LogContext logContext, Path psbStoreDir, Map<String, PMSettings> pmSettings) {
        for (Map.Entry<String, PMSettings> pm : pmSettings.entrySet()) {
            Path pmFilesDir = Paths.get(psbStoreDir.toString(), pm.getKey());
            if (!isInsideDir(psbStoreDir, pmFilesDir)) {
                logger.debug(LogScannerUtils.formatLogMessage(logContext, "Skipping {}: outside of {}"), pmFilesDir, psbStoreDir);
                continue;
            }

            try {
                Files.createDirectory(pmFilesDir);
            } catch (Exception e) {
                logger.debug(LogScannerUtils.formatLogMessage(logContext, "Failed to create {}: {} "), pmFilesDir, e.getMessage());
                continue;
            }

            // write pm files
            for (DependencyManagerSettingsFile pmFile : pm.getValue().getPmFiles()) {
                writePMFile(logContext, pmFilesDir, pmFile.getName(), pmFile.getContent());
            }

            // write env vars
            writePMEnvVars(logContext, pmFilesDir, pm.getValue().getEnvVars());
        }
    }

    /**
     * Writes nothing when there are no environment variables, so envVars.json exists only for
     * managers that have some.
     */
    private void writePMEnvVars(LogContext logContext, Path pmFilesDir, Map<String, String> envVars) {
        if (envVars == null || envVars.isEmpty())
            return;

        try {
            File envVarsFile = new File(pmFilesDir.toString(), "envVars.json");
            new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(envVarsFile, envVars);
        } catch (Exception e) {
            logger.debug(LogScannerUtils.formatLogMessage(logContext, "Failed to store env vars for psb: " + e.getMessage()));
        }
    }

    /**
     * The target name is checked against the manager directory first, so a name such as
     * "../hostRules.json" is skipped. JSON and XML content is parsed and pretty-printed, so
     * malformed content throws, is logged, and leaves no file. Any other name is written as raw
     * bytes in the platform default charset.
     */
    private void writePMFile(LogContext logContext, Path pmFilesDir, String filename, String content) {
        ObjectMapper jsonMapper = new ObjectMapper();
        XmlMapper xmlMapper = new XmlMapper();
        File pmFilePath = new File(pmFilesDir.toString(), filename);
        if (!isInsideDir(pmFilesDir, pmFilePath.toPath())) {
            logger.debug(LogScannerUtils.formatLogMessage(logContext, "Skipping {}: outside of {}"), pmFilePath, pmFilesDir);
            return;
        }

        try {
            if (filename.endsWith(".json")) {
                Object jsonObj = jsonMapper.readValue(content, Object.class);
                jsonMapper.writerWithDefaultPrettyPrinter().writeValue(pmFilePath, jsonObj);
            } else if (filename.endsWith(".xml")) {
                Object xmlObj = xmlMapper.readValue(content, Object.class);
                xmlMapper.writerWithDefaultPrettyPrinter().writeValue(pmFilePath, xmlObj);
            } else {
                Files.write(pmFilePath.toPath(), content.getBytes());
            }
        } catch (Exception e) {
            logger.debug(LogScannerUtils.formatLogMessage(logContext, "Failed to write {}: {} "), pmFilePath, e.getMessage());
        }
    }

    /**
     * Paths are made absolute and normalized before the check, so ".." segments are resolved
     * first. Path.startsWith compares whole name elements, so "/a/bc" is not inside "/a/b", and
     * the base directory itself is rejected.
     */
    private static boolean isInsideDir(Path baseDir, Path target) {
        Path base = baseDir.toAbsolutePath().normalize();
        Path resolved = target.toAbsolutePath().normalize();
        return resolved.startsWith(base) && !resolved.equals(base);
    }

    /**
     * Files are deleted as they are visited and each directory after its contents, which empties
     * the tree bottom-up. A missing directory or a failed delete throws, ends the walk, and is
     * only logged at debug level.
     */
    private void deletePSBStoreDir(LogContext logContext, Path psbStoreDir) {
        try {
            Files.walkFileTree(
                    psbStoreDir,
                    new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                            Files.delete(file);
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                            Files.delete(dir);
                            return FileVisitResult.CONTINUE;
                        }
                    }
            );
        } catch (IOException e) {
            logger.debug(LogScannerUtils.formatLogMessage(logContext, "failed to delete {}: {}"), psbStoreDir, e.getMessage());
        }
    }

    /**
     * Chooses which builder binary to run. A configured custom path wins if it answers "-v";
     * otherwise the global "psb" is used. If a version is requested and the first line printed by
     * the global binary does not equal it exactly, that version is downloaded. For example, a
     * request for "V" matches only an output line of exactly "V". If the global binary is missing,
     * its version is "", so any requested version triggers a download.
     */
    private String persistPSBVersion(LogContext logContext, String persistVersionPSB, String wsScmDir) {
        String customPSB = ConfigurationMgr.getString("custom.psb.path");
        if (StringUtils.isNotBlank(customPSB)) {
            String psbVersion = runPSBVersion(logContext, customPSB);
            if (!psbVersion.isEmpty()) {
                return customPSB;
            }

            logger.warn(LogUtils.formatLogMessage(logContext, "Failed to run PSB from path: {}. Trying to use PSB global"), customPSB);
        }

        String psbVersion = runPSBVersion(logContext, PSB);
        if (persistVersionPSB != null && !persistVersionPSB.isEmpty()) {
            if (Objects.equals(persistVersionPSB, psbVersion)) {
                logger.info(LogScannerUtils.formatLogMessage(logContext, "psb version {} is already installed"), psbVersion);
                return PSB;
            } else {
                return downloadPSB(logContext, persistVersionPSB, wsScmDir);
            }
        }

        logger.debug(LogUtils.formatLogMessage(logContext, "persistVersionPSB is empty"));
        return PSB;
    }

    /**
     * Runs "<psbPath> -v" from the current directory and returns "" when the command fails, which
     * callers treat as unavailable.
     */
    private String runPSBVersion(LogContext logContext, String psbPath) {
        Command cmd = new Command(".", psbPath, "-v");
        if (!cmd.execute()) {
            logger.warn(LogUtils.formatLogMessage(logContext, "Error in checking psb version"));
            logger.warn(LogUtils.formatLogMessage(logContext, String.join(DOWN_LINE, cmd.getErrorOutputLines())));
            return "";
        }

        return checkPSBVersion(logContext, cmd.getOutputLines());
    }

    /**
     * The first stdout line is returned untrimmed as the version, so surrounding whitespace would
     * make the equality check in persistPSBVersion fail.
     */
    private String checkPSBVersion(LogContext logContext, List<String> outputLines) {
        if (outputLines == null || outputLines.isEmpty()) {
            logger.warn(LogUtils.formatLogMessage(logContext, "psb version wasn't found"));
            return "";
        }

        String version = outputLines.get(0);

        logger.debug(LogUtils.formatLogMessage(logContext, "global psb version: {}"), version);

        return version;
    }

    /**
     * Saves the requested version as wsScmDir/psb and marks it rwxr-xr-x. If the download or the
     * permission change fails, it falls back to the bare "psb" command, so a failed download never
     * aborts the scan.
     */
    private String downloadPSB(LogContext logContext, String persistVersionPSB, String wsScmDir) {
        logger.debug(LogScannerUtils.formatLogMessage(logContext, "downloading psb version {}"), persistVersionPSB);

        final String url = "https://downloads.example/production/sca/pre-scan-builder/" + persistVersionPSB + "/linux_amd64/psb";
        File psbLocalPath = new File(wsScmDir, PSB);
        try {
            FileUtils.copyURLToFile(new URL(url), psbLocalPath);
        } catch (IOException e) {
            logger.error(LogUtils.formatLogMessage(logContext, "failed to download psb:"), e);
            return PSB;
        }

        try {
            Set<PosixFilePermission> perms = new HashSet<>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
            perms.add(PosixFilePermission.OTHERS_READ);
            perms.add(PosixFilePermission.OTHERS_EXECUTE);

            Files.setPosixFilePermissions(psbLocalPath.toPath(), perms);
        } catch (IOException e) {
            logger.error(LogUtils.formatLogMessage(logContext, "failed to set permissions for psb:"), e);
            return PSB;
        }

        logger.debug(LogScannerUtils.formatLogMessage(logContext, "successfully downloaded psb version"), persistVersionPSB);
        return psbLocalPath.toString();
    }

    /**
     * Defaults to "true", so the pre-scan builder runs unless "buildTool.enable" is set to
     * something other than a case-insensitive "true".
     */
    private boolean isPsbScan(LogContext logContext) {
        final String buildToolEnabled = ConfigurationMgr.getString("buildTool.enable", "true");
        logger.debug(LogScannerUtils.formatLogMessage(logContext, "isPsbScan - environment variable buildToolEnabled: " + buildToolEnabled));
        return Boolean.parseBoolean(buildToolEnabled);
    }

    /**
     * Sends the echo-log pairs collected in scaRes, including strict mode. Any exception is
     * swallowed at debug level, so a failed send does not affect the rest of the scan.
     */
    private void sendScaResMap(LogContext logContext, SourceControlScanRequest request) {
        try {
            this.scaRes.prepareScaPairs(LogScannerUtils.getBaseLogs(request));
            this.scaRes.addEchoLog("STRICT_MODE", request.getStrictMode());
            wsConnector.echoLogs(logContext, request.getOrgToken(), request.getUserKey(), new AgentInfo(), scaRes.getScmPairs());
        } catch (Exception e) {
            logger.debug(LogScannerUtils.formatLogMessage(logContext, "failed to send sca res map: {}"), e.getMessage());
        }
    }

    /**
     * Returns only the properties half of the pair. A null return means either a null directory or
     * a JSON error while loading, and scanDirectoryAndUpdate treats it as an invalid config.
     */
    public static FSAConfigProperties configFSA(LogContext logContext, File directory, SourceControlScanRequest request) {

        if (directory == null) {
            logger.warn(LogScannerUtils.formatLogMessage(logContext, "Failed to config FSA - couldn't resolve directory"));
            return null;
        }

        Pair<Boolean, FSAConfigProperties> defaultUnifiedAgentConfig = loadUAConfigProps(logContext, directory, request);
        if (defaultUnifiedAgentConfig == null) {
            return null;
        }

        logger.info(LogScannerUtils.formatLogMessage(logContext, "Scanner configuration loaded successfully"));

        return defaultUnifiedAgentConfig.getValue();
    }

    /**
     * Turns each supported flag into an environment variable: the key is upper-cased, dots become
     * underscores, and the prefix is added. For example, "npm.yarn.frozenLockfile" becomes the
     * prefix plus "NPM_YARN_FROZENLOCKFILE". The builder reads the map built here, together with
     * fixed request and context values, as its environment.
     */
    private Map<String, String> preparePSB(LogContext logContext, FSAConfigProperties fsaCfgProps, SourceControlScanRequest request, File projectDir) {
        logger.debug(LogScannerUtils.formatLogMessage(logContext, "Preparing FSA config"));
        final FSAConfigurationManager fsaConfigurationManager = new FSAConfigurationManager(fsaCfgProps);
        Map<String, String> fsaEnv = new HashMap<>();
        StringBuilder skipPM = new StringBuilder();

        String[] configEnvVar = getSupportedPSBFlags();

        for (String cfg : configEnvVar) {
            String cfgKey = cfg.toUpperCase().replace(".", "_");
            final Object cfgValue = fsaConfigurationManager.getPropertiesMap().get(cfg);
            // Missing proxy settings are expected and so are not logged; other missing flags are
            // logged and produce no variable.
            if (cfgValue == null) {
                if (!cfg.startsWith("proxy")) {
                    logger.debug(LogScannerUtils.formatLogMessage(logContext, "The {} parameter is null"), cfg);
                }
            } else if (cfgValue instanceof String[]) {
                StringBuilder cfgValueList = new StringBuilder();
                for (String str : (String[]) cfgValue) {
                    cfgValueList.append(str).append(",");
                }
                fsaEnv.put(MEND_SCA_ + cfgKey, cfgValueList.toString());
            } else if (cfg.contains(".resolve")) {
                if (!((cfgValue instanceof Boolean) && (Boolean) cfgValue)) {
                    String pm = determinePMToSkip(cfg);
                    skipPM.append(pm).append(",");
                    logger.debug(LogScannerUtils.formatLogMessage(logContext, "psb will skip {} "), pm);
                }
            } else {
                fsaEnv.put(MEND_SCA_ + cfgKey, cfgValue.toString());
            }
        }

        // Always set, even when nothing is skipped, in which case the value is "".
        fsaEnv.put("MEND_SCA_SKIP_PM", skipPM.toString());
        fsaEnv.put("MEND_SCA_EUA_ACTIVE", String.valueOf(request.runReachability()));
        fsaEnv.put("MEND_SCA_CTX", logContext.getContextId());
        fsaEnv.put("MEND_SCA_SCAN_CTX", request.getLogContext());
        fsaEnv.put("MEND_SCA_SCAN_DIR", projectDir.getAbsolutePath());
        fsaEnv.put("MEND_SCA_SCAN_GLOBAL_REPO_DIR", System.getProperty("globalCustomizationDir", ""));
        fsaEnv.put("MEND_SCA_ORG_NAME", StringUtils.defaultString(request.getDomainName()));
        fsaEnv.put("MEND_SCA_APP_NAME", StringUtils.defaultString(request.getApplicationName()));
        fsaEnv.put("MEND_SCA_PROJ_NAME", StringUtils.defaultString(request.getProjectName()));
        fsaEnv.put("MEND_SCA_REPO_OWNER", StringUtils.defaultString(request.getOwner()));
        fsaEnv.put("MEND_SCA_REPO_NAME", StringUtils.defaultString(request.getRepository()));
        fsaEnv.put("MEND_SCA_BRANCH_NAME", StringUtils.defaultString(request.getHookName()));
        fsaEnv.put("MEND_SCA_COMMIT_ID", StringUtils.defaultString(request.getCommitId()));
        fsaEnv.put("MEND_SCA_SELF_HOSTED_SCANNER", String.valueOf(ConfigurationMgr.isSelfHostedRequest(request)));

        // These two are added only when the scanner process's own environment lacks the variable,
        // so a value set there takes precedence over the request.
        if (System.getenv("MEND_SCA_CONFIG_NUGET_FEEDS_WITH_ENV_VARS") == null) {
            fsaEnv.put("MEND_SCA_CONFIG_NUGET_FEEDS_WITH_ENV_VARS", String.valueOf(request.isShouldConfigNugetFeedsWithEnvVars()));
        }
        if (System.getenv("MEND_SCA_LOCKS_VERIFICATION") == null) {
            fsaEnv.put("MEND_SCA_LOCKS_VERIFICATION", String.valueOf(request.isLocksVerification()));
        }

        setStagesToSkip(fsaEnv, request.getSkipScanningStage());
        setVersioning(fsaEnv, request.getVersioning());

        return fsaEnv;
    }

    /**
     * Maps a disabled ".resolve" flag to the builder's manager name; for example,
     * "python.resolveDependencies" gives "python". An unmatched suffix gives "", which still adds
     * a bare comma to the skip list.
     */
    private String determinePMToSkip(String cfg) {
        String pm = "";

        if (cfg.endsWith("resolveDependencies")) {
            pm = cfg.split("\\.")[0];
        } else if (cfg.endsWith("resolvePackagesConfigFiles")) {
            pm = "nuget-packages";
        } else if (cfg.endsWith("resolveCsProjFiles")) {
            pm = "nuget-csproj";
        }

        return pm;
    }

    /**
     * Only these keys are read from the agent properties in preparePSB; any other configuration
     * key never reaches the builder's environment.
     */
    private String[] getSupportedPSBFlags() {
        return new String[]{
                "excludes",
                "proxy.host", "proxy.port", "proxy.user", "proxy.pass",
                "maven.resolveDependencies", "maven.allowPartialTree",
                "npm.yarnProject", "npm.yarn.frozenLockfile", "npm.resolveDependencies", "npm.runPreStep",
                "python.resolveDependencies",
                "nuget.resolvePackagesConfigFiles", "nuget.resolveCsProjFiles", "nuget.runPreStep"
        };
    }

    /**
     * A null configuration adds no skip variables; each stage is handled separately, so only the
     * stages that have a set are added.
     */
    private void setStagesToSkip(Map<String, String> fsaEnv, SkipScanningStageConfiguration skipStagesConfig) {
        if (skipStagesConfig == null)
            return;

        setStageToSkip(fsaEnv, "SKIP_VERSIONING", skipStagesConfig.getVersioning());
        setStageToSkip(fsaEnv, "SKIP_CONNECTIVITY", skipStagesConfig.getConnectivity());
        setStageToSkip(fsaEnv, "SKIP_CONFIG", skipStagesConfig.getConfig());
        setStageToSkip(fsaEnv, "SKIP_HOOKS", skipStagesConfig.getHooks());
        setStageToSkip(fsaEnv, "SKIP_PRESTEP", skipStagesConfig.getPreStep());
        setStageToSkip(fsaEnv, "SKIP_RESOLUTION", skipStagesConfig.getResolution());
        setStageToSkip(fsaEnv, "SKIP_POSTSCAN", skipStagesConfig.getPostScan());
        setStageToSkip(fsaEnv, "SKIP_REACHABILITY", skipStagesConfig.getReachability());
    }

    /**
     * The set is joined with commas in its iteration order, and an empty set gives "". The request
     * value is used only when the process environment has no non-empty variable of the same name.
     */
    private void setStageToSkip(Map<String, String> fsaEnv, String envName, Set<String> envValues) {
        if (envValues != null && StringUtils.isEmpty(System.getenv(MEND_SCA_ + envName))) {
            fsaEnv.put(MEND_SCA_ + envName, String.join(",", envValues));
        }
    }

    /**
     * Each tool key becomes a versioning variable; for example, key "go" with value "x" gives the
     * prefix plus "VERSIONING_GO" = "x". Upper-casing uses the default locale, and variables
     * already set in the process environment are left alone.
     */
    private void setVersioning(Map<String, String> fsaEnv, Map<String, String> versioning) {
        if (versioning == null || versioning.isEmpty())
            return;

        for (String tool : versioning.keySet()) {
            String envName = "MEND_SCA_VERSIONING_" + tool.toUpperCase();
            if (StringUtils.isEmpty(System.getenv(envName))) {
                fsaEnv.put(envName, versioning.get(tool));
            }
        }
    }

    /**
     * Adds the log level, the results file that scaRes later reads, and an app token taken from
     * the "GITHUB_COM_TOKEN" system property ("" if absent). The timeout setting is in minutes and
     * is converted to seconds; the default "120" becomes 7200. Any exception, such as a
     * non-numeric timeout, records a PRE_STEP warning and returns exit code 2.
     */
    private int runPSBPrepare(LogContext logContext, Path psbStoreDir, File scmProjectDir, SourceControlScanRequest scanRequest, Map<String, String> envVars, String psb) {
        try {
            // set env var
            envVars.putAll(new HashMap<String, String>() {{
                put("MEND_SCA_LOG_LEVEL", "Debug");
                put("MEND_SCA_RESULTS_FILE", scaRes.getResFile());
                put("MEND_SCA_APP_TOKEN", StringUtils.defaultString(System.getProperty("GITHUB_COM_TOKEN")));
            }});
            logger.debug(LogScannerUtils.formatLogMessage(logContext, "environment variables for psb: " + envVars.keySet()));

            // set psb command
            Command cmd = setPSBPrepareFlags(scanRequest, psbStoreDir, scmProjectDir, psb);
            cmd.setCustomEnvironmentVariables(envVars);

            String psbTimeout = ConfigurationMgr.getString("buildTool.timeoutMin", PSB_DEFAULT_TIMEOUT_MIN);
            cmd.setTimeout(Integer.parseInt(psbTimeout) * 60L);  // in seconds

            logger.debug(LogScannerUtils.formatLogMessage(logContext, "running PSB with arguments " + cmd.getArgs().toString()));
            // A failed run is logged and added to scaRes as a warning, but its exit status is
            // still returned normally rather than thrown.
            if (!cmd.execute()) {
                logger.warn(LogUtils.formatLogMessage(logContext, String.join("\n", cmd.getOutputLines())));
                logger.warn(LogUtils.formatLogMessage(logContext, String.join("\n", cmd.getErrorOutputLines())));
                addPsbFailureToResObj(cmd);
            }

            return cmd.getExitStatus();
        } catch (Exception e) {
            logger.debug(LogScannerUtils.formatLogMessage(logContext, "running pre-scan builder failed with exception: {}"), e.getMessage());
            this.scaRes.addScmFailure(StageEnum.PRE_STEP, LevelEnum.WARN, e.getMessage(), 2);
            return 2;
        }
    }

    /**
     * Builds "<psb> prepare -d <projectDir> -s <storeDir>". "--skip-lockfile" is added only when
     * the request ignores lock files and reachability is off.
     */
    private Command setPSBPrepareFlags(SourceControlScanRequest scanRequest, Path psbStoreDir, File scmProjectDir, String psb) {

        Command cmd = new Command(".", psb, "prepare", "-d", scmProjectDir.toString(), "-s", psbStoreDir.toString());
        if (scanRequest.isPsbIgnoreLockFile() && (!scanRequest.runReachability())) {
            cmd.addArgs("--skip-lockfile");
        }

        return cmd;
    }

    /**
     * A timeout produces a fixed message. Otherwise stderr and then stdout are included, each with
     * its own header and only when non-blank, so both being blank yields an empty message. The
     * command's exit status is attached as the failure code.
     */
    private void addPsbFailureToResObj(Command cmd) {
        String resMsg = "";

        if (cmd.isTimeOutErrorInProcess()) {
            resMsg = "Pre-scan builder process timed out";
        } else {
            String stderr = String.join("\n", cmd.getErrorOutputLines());
            String stdout = String.join("\n", cmd.getOutputLines());

            if (StringUtils.isNotBlank(stderr)) {
                resMsg = resMsg + "Error lines:\n" + stderr;
            }
            if (StringUtils.isNotBlank(stdout)) {
                resMsg = resMsg + (resMsg.isEmpty() ? "" : "\n") + "Output lines:\n" + stdout;
            }
        }

        this.scaRes.addScmFailure(StageEnum.PRE_STEP, LevelEnum.WARN, resMsg, cmd.getExitStatus());
    }

    /**
     * Only WssServiceException triggers a retry; any other exception propagates to the caller.
     * With the defaults, a persistently failing update runs twice, sleeps 5 s after each failure
     * (the last one included), and returns false. A maxRetries of 0 or less makes no attempt and
     * returns false. An interrupt during the sleep restores the thread's flag and continues the
     * loop.
     */
    private boolean sendUpdateToLorleRix(LogContext logContext, Collection<AgentProjectInfo> projectInfos, SourceControlScanRequest request, Map<String, String> extraPropertiesToInclude) {
        int retries = 0;
        final int requestDelayTime = ConfigurationMgr.getInt("scm.scanner.request.delay.time", DEFAULT_SCM_SCANNER_UPDATE_DELAY, true, logContext, "scm scanner request update delay");
        final int maxRetries = ConfigurationMgr.getInt("scm.scanner.request.retries", DEFAULT_MAX_REQUEST_RETRIES, true, logContext, "request retries");

        if (!projectInfos.isEmpty()) {
            while (retries < maxRetries) {
                try {
                    updateLorleRix(logContext, request, projectInfos, extraPropertiesToInclude);
                    return true;
                } catch (WssServiceException e) {
                    logger.warn(LogScannerUtils.formatLogMessage(logContext, "Error sending request to LorleRix: status code: {} message: {} "), e.getStatusCode(), e.getMessage());
                    try {
                        Thread.sleep(requestDelayTime);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                    retries++;
                }
            }
        }
        return false;
    }

    /**
     * Summary failures are logged and not rethrown, so the caller continues to the registry
     * restore.
     */
    private void sendSummaryScanToLorleRix(LogContext logContext, Collection<AgentProjectInfo> projectInfos, SourceControlScanRequest request) {
        if (!projectInfos.isEmpty()) {
            try {
                summaryScan(logContext, request, projectInfos);
            } catch (WssServiceException e) {
                logger.warn(LogScannerUtils.formatLogMessage(logContext, "Error sending request to LorleRix: {}"), e);
            }
        }
    }

    /**
     * Returns false if any project has no dependencies, has null coordinates, has coordinates
     * whose artifact id is blank and whose version and group id are both null, or has a blank
     * project token. An empty collection returns true.
     */
    private boolean isValidProjectsInfo(Collection<AgentProjectInfo> projectInfos) {
        for (AgentProjectInfo info : projectInfos) {
            if (info.getDependencies().isEmpty() || info.getDependencies() == null) {
                return false;
            }
            if (info.getCoordinates() == null || StringUtils.isBlank(info.getCoordinates().getArtifactId()) && info.getCoordinates().getVersion() == null && info.getCoordinates().getGroupId() == null) {
                return false;
            }
            if (StringUtils.isBlank(info.getProjectToken())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Coordinates use no group id, the repository as the artifact and the hook name as the
     * version. After the agent scan, summary statistics and contributions are computed even when
     * the scan failed, because runUAScanTaskThread reports failure through projectInfo rather than
     * by throwing.
     */
    private void scanDirectory(LogContext logContext, File directory, SourceControlScanRequest request, AgentProjectInfo projectInfo, Map<String, String> extraPropertiesToInclude, FSAConfigurationManager fsaConfigurationManager) {
        projectInfo.setCoordinates(new Coordinates(null, request.getRepository(), request.getHookName()));
        projectInfo.setProjectToken(request.getProjectToken());

        // Both conditions must hold to return early, so a non-null directory always goes on to
        // scan.
        if (ProjectSetupStatus.FAILURE.equals(projectInfo.getProjectSetupStatus()) && (directory == null)) {
            return;
        }

        logger.info(LogScannerUtils.formatLogMessage(logContext, "Unified-Agent version {}"), this.scmScannerInfo.getUnifiedAgentVersion());

        // Set logging configuration
        Main.setLoggerConfiguration(fsaConfigurationManager);
        Main.printConfigurationProperties(fsaConfigurationManager);
        // Logging setup and the statistics step are prepared on the configuration manager before
        // the scan thread uses it.
        fsaConfigurationManager.generateStatisticsStep();
        runUAScanTaskThread(logContext, projectInfo, fsaConfigurationManager, extraPropertiesToInclude);

        ProjectsSender projectsSender = new ProjectsSender(fsaConfigurationManager, new UnifiedAgentInfo(), false, fsaConfigurationManager.getRequest());
        Map<String, Object> propertiesMap = fsaConfigurationManager.getPropertiesMap();
        // Both entries are added to the live properties map before it is converted, so they appear
        // in the scan summary statistics.
        propertiesMap.put("statistics.scanMethod" , "SCM_SCANNER");
        propertiesMap.put("statistics.scanMethodVersion" , request.getRequestOrigin() + ":" + scmScannerInfo.getScannerVersion());
        this.scanSummaryInfo = projectsSender.summaryStatisticsToScanSummaryInfo(propertiesMap);

        // Expects "daysSinceLastContribution" to hold an Integer and "cmd.d.scan.target" (set by
        // loadUAConfigProps) to hold a list of paths; contribution history is then gathered from
        // those paths.
        int days = (Integer) propertiesMap.get("daysSinceLastContribution");
        List<String> dirs = (List<String>) propertiesMap.get("cmd.d.scan.target");
        this.contributionInfos = GitUtils.fetchContributionInfos(dirs, days).getContributions();
    }

    /**
     * Runs the agent scan on a separate thread so it can be bounded by
     * "scm.scanner.wss.scan.timeout" minutes (default 120). Dependencies from every returned
     * project are merged into the single caller-supplied projectInfo.
     */
    private void runUAScanTaskThread(LogContext logContext, AgentProjectInfo projectInfo, FSAConfigurationManager configurationManager, Map<String, String> extraPropertiesToInclude) {
        ExecutorService executor = Executors.newCachedThreadPool();
        Callable<Object> task = () -> Main.scanProjects(configurationManager);
        Future<Object> future = executor.submit(task);
        ProjectsDetails projectsDetails = null;
        final int scanTimeout = ConfigurationMgr.getInt("scm.scanner.wss.scan.timeout", DEFAULT_SCAN_TIMEOUT_MINUTES, true, logContext, "LorleRix scan timeout");

        long startTime = java.lang.System.currentTimeMillis();
        try {
            projectsDetails = (ProjectsDetails) future.get(scanTimeout, TimeUnit.MINUTES); // in minutes
            Map<AgentProjectInfo, LinkedList<ViaComponents>> projectsInfos = projectsDetails.getProjectToViaComponents();
            projectsInfos.keySet()
                    .stream()
                    .flatMap(projects -> projects.getDependencies().stream())
                    .forEach(dependencyInfo -> projectInfo.getDependencies().add(dependencyInfo));

            Map<String, ArrayList<Object>> failures = projectsDetails.getFailures();
            // With detailed results enabled, failures from managers in ScaRes.supportedPMs are
            // dropped here; they are only added to partialScanError below when detailed results
            // are off.
            if (scaRes.isScaResEnabled()) {
                failures.entrySet().removeIf(entry -> ScaRes.supportedPMs.contains(entry.getKey()));
            }
            if (!failures.isEmpty()) {
                String failuresString = new ObjectMapper().writeValueAsString(failures);
                // Manager names are joined and lower-cased; for example, failures keyed "Maven"
                // and "NPM" give partialScanError "maven,npm". The scan still counts as successful
                // when only some managers failed.
                String failedDepManagers = StringUtils.join(failures.keySet(), ",").toLowerCase(Locale.ROOT);
                extraPropertiesToInclude.put("partialScanError", failedDepManagers);
                this.reachabilityUtils.setPreFailures(failures);
                logger.error(LogScannerUtils.formatLogMessage(logContext, "Some dependency managers failed, but some succeeded. Updating Mend with successful and failed managers. Failed commands: " + failuresString));
            }

            scanSucceeded = true;
            projectInfo.setProjectSetupStatus(ProjectSetupStatus.SUCCESS);
        } catch (TimeoutException ex) { // Timed out
            long endTime = java.lang.System.currentTimeMillis();
            String timeInSeconds = TimeUtils.getTimeDescription(startTime, endTime);
            logger.error(LogScannerUtils.formatLogMessage(logContext, "Looks like LorleRix scan is taking too long, Github scanner cancelled the scan."));
            projectInfo.setProjectSetupStatus(ProjectSetupStatus.FAILURE);
            scanSucceeded = false;
            this.scanFailType = ScanFailType.TIMEOUT;
            publishResultsMsg.addPhaseStatus(ex.getMessage(), timeInSeconds, 1, ScmPhase.SCANNING);
            this.scaRes.addScmFailure(StageEnum.RESOLUTION, LevelEnum.ERROR, "The scan exceeded the timeout limit", 1);
            return;
        } catch (Exception e) {
            long endTime = java.lang.System.currentTimeMillis();
            String timeInSeconds = TimeUtils.getTimeDescription(startTime, endTime);
            logger.warn(LogScannerUtils.formatLogMessage(logContext, "Error running LorleRix scan: {}"), e);
            projectInfo.setProjectSetupStatus(ProjectSetupStatus.FAILURE);
            scanSucceeded = false;
            this.scanFailType = ScanFailType.EXCEPTION;
            publishResultsMsg.addPhaseStatus(e.getMessage(), timeInSeconds, 1, ScmPhase.SCANNING);
            this.scaRes.addScmFailure(StageEnum.RESOLUTION, LevelEnum.ERROR, e.getMessage(), 1);
            return;
        } finally {
            // The future is cancelled with interruption whether the scan finished or not, so a
            // timed-out scan thread is asked to stop before cleanup runs.
            if (!future.isCancelled()) {
                future.cancel(true);
            }
            if (projectsDetails != null) {
                SystemExit.printStatistics(projectsDetails.getStatusCode());
            }

            CleanupManager.runCleanup();

            long endTime = java.lang.System.currentTimeMillis();
            String timeInSeconds = TimeUtils.getTimeDescription(startTime, endTime);

            // Logs the total in seconds under the SCAN_TOTAL_TIME key and the human-readable
            // duration as the message argument.
            logger.info(LogScannerUtils.printCustomLog(logContext, SCAN_TOTAL_TIME, String.valueOf(TimeUtils.getTimeInSeconds(startTime, endTime)), "Unified Agent scan total time: {}  "), timeInSeconds);
        }
    }


    /**
     * Later steps override earlier ones. The order is: request scan-parameter JSON, then
     * fileSystemScan and commandTimeout, then the request's config-properties map, then WS_
     * environment variables, then the scan target, go fallback defaults (only if unset), the
     * property prefix, proxy settings, reachability overrides and the log context. After the try
     * block, maven missing-dependency download and npm ignoreScripts are forced regardless of
     * earlier values. The Boolean in the pair is always FALSE. JSON errors from either parser
     * return null.
     */
    public static Pair<Boolean, FSAConfigProperties> loadUAConfigProps(LogContext logContext, File directory, SourceControlScanRequest request) {
        FSAConfigProperties config = new FSAConfigProperties();
        Boolean isManualConfig = Boolean.FALSE;

        try {
            config = createConfigFile(request.getScanParams());
            config.put("fileSystemScan", request.isSourceFileScanningEnabled());

            int timeout = ConfigurationMgr.getInt("mend.ua.command.timeout", MEND_UA_COMMAND_DEFAULT_TIMEOUT, true, logContext, "mend.ua.command.timeout");
            config.put("commandTimeout", timeout);
            Map<String, String> uaConfigMap = getScaConfigMap(request);
            if (uaConfigMap != null && !uaConfigMap.isEmpty()) {
                uaConfigMap.forEach(config::put);
            } else {
                logger.info(LogScannerUtils.formatLogMessage(logContext, "Scanner use default config"));
            }

            mergeEnvProps(config);

            config.put("cmd.d.scan.target", Arrays.asList(directory.getAbsolutePath()));

            // Both go fallback keys are set only when "go.modules.fallback" is absent, so a
            // configured fallback leaves directsOnly unchanged too.
            if (config.get("go.modules.fallback") == null) {
                config.put("go.modules.fallback", true);
                config.put("go.modules.fallback.directsOnly", true);
            }
            config.put("command.additional.properties.prefix", "SCANNER_CUSTOM_PROP_");

            boolean enableProxyForAll = Boolean.parseBoolean(ConfigurationMgr.getString("proxy.for.all", "false"));
            boolean enableProxyForUA = Boolean.parseBoolean(ConfigurationMgr.getString("proxy.for.ua", PROXY_FOR_UA_DEFAULT));

            final String user = ConfigurationMgr.getString("proxy.user", null);
            final String password = ConfigurationMgr.getString("proxy.password", null);
            final String hostname = ConfigurationMgr.getString("proxy.host", null);
            final String port = ConfigurationMgr.getString("proxy.port", null);

            // Proxy settings are copied only when both "proxy.for.all" and "proxy.for.ua" are true
            // and host and port are non-blank; user and password are optional.
            if (enableProxyForAll && enableProxyForUA && (StringUtils.isNotBlank(hostname) && (StringUtils.isNotBlank(port)))) {
                config.put("proxy.host", hostname);
                config.put("proxy.port", port);

                if (StringUtils.isNotBlank(user)) {
                    config.put("proxy.user", user);
                }

                if (StringUtils.isNotBlank(password)) {
                    config.put("proxy.pass", password);
                }
            }

            // Reachability needs the full, undeduplicated dependency graph and kept python temp
            // folders, so these values replace whatever earlier steps set.
            if (request.runReachability()) {
                config.put("npm.identifyByNameAndVersion", false);
                config.put("npm.removeDuplicateDependencies", false);
                config.put("gradle.innerModulesAsDependencies", false);
                config.put("keepTempFolders","python");
            }

            SCSLogContext scsLogContext = ((SCSLogContext) logContext);
            // The request context is preferred, with the context id as fallback; a null log
            // context adds no entry.
            if (scsLogContext != null) {
                String strCtx = StringUtils.isEmpty(scsLogContext.getRequestCtx()) ? scsLogContext.getContextId() : scsLogContext.getRequestCtx();
                config.put("logContext", strCtx);
            }
        } catch (JsonSyntaxException | JSONException e) {
            logger.warn(LogScannerUtils.formatLogMessage(logContext, "Error processing configuration file, exception: {} "), e.getMessage());
            return null;
        }

        String mavenFallback = ConfigurationMgr.getString("ua.maven.download.missing.deps", "false");
        overrideConf("maven.downloadMissingDependencies", mavenFallback, config);
        overrideConf("npm.ignoreScripts", "true", config);

        return new Pair<>(isManualConfig, config);
    }

    /**
     * Gson fills the raw Map with whatever JSON types appear, so values may be numbers or booleans
     * rather than strings. An empty or null string gives an empty map, which loadUAConfigProps
     * treats as "use defaults".
     */
    public static Map<String, String> getScaConfigMap(SourceControlScanRequest request) {
        if (StringUtils.isNotEmpty(request.getConfigProperties())) {
            return new Gson().fromJson(request.getConfigProperties(), Map.class);
        }
        return new HashMap<>();
    }

    /**
     * Every environment variable starting with "WS_" overrides the configuration: the prefix is
     * removed, underscores become dots, and the name is lower-cased. For example,
     * WS_MAVEN_AGGREGATE_MODULES gives "maven.aggregate.modules".
     */
    private static void mergeEnvProps(FSAConfigProperties config) {
        final String WS_ = "WS_";
        Map<String, String> envVars = System.getenv();

        for (Map.Entry<String, String> entry : envVars.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(WS_)) {
                key = key.substring(WS_.length()).replaceAll(UNDERSCORE, ".").toLowerCase();
                if (config.get(key) == null) {
                    config.put(key, entry.getValue());
                } else {
                    config.setProperty(key, entry.getValue());
                }
            }
        }
    }

    /**
     * Either branch stores val as a String, so the key ends up with exactly this value whether or
     * not it existed before.
     */
    private static void overrideConf(String key, String val, FSAConfigProperties config) {
        if (config.get(key) == null) {
            config.put(key, val);
        } else {
            config.setProperty(key, val);
        }
    }

    /**
     * An absent key gets a Boolean false, while an existing key is overwritten with the string
     * "false", so later readers must accept both forms.
     */
    private void disableUAPreStep(FSAConfigProperties config) {
        String[] pmToDisable = {"npm", "nuget", "maven"};

        for (String pm : pmToDisable) {
            if (config.get(pm + ".runPreStep") == null) {
                config.put(pm + ".runPreStep", false);
            } else {
                config.setProperty(pm + ".runPreStep", "false");
            }
        }

        overrideConf("ruby.runBundleInstall", "false", config);
        overrideConf("python.runPoetryPreStep", "false", config);
    }

    /**
     * Uses the service URL carried by the request itself, with the git hook type as the agent
     * type.
     */
    private LorlerixService createService(LogContext logContext, ScanGitHubRepositoriesRequest request, Collection<AgentProjectInfo> projectInfos, String gitHookType) {
        String serviceUrl = request.getServiceUrl();

        LorlerixService lorlerixService = createService(logContext, serviceUrl, gitHookType);

        return lorlerixService;
    }

    /**
     * Falls back to the scanner's agent type when requestOrigin is empty, and appends "?ctxId="
     * plus the request context; for example, "B/agent" becomes "B/agent?ctxId=c". The cast assumes
     * an SCSLogContext. When a proxy host is configured, the port must be numeric or
     * Integer.valueOf throws.
     */
    private LorlerixService createService(LogContext logContext, String wssUrl, String requestOrigin) {
        logger.info(LogScannerUtils.formatLogMessage(logContext, "*** Sending update to LorleRix : {} ***"), wssUrl);
        String agentType = StringUtils.isEmpty(requestOrigin) ? scmScannerInfo.getAgentType() : requestOrigin;
        String wssUrlWithCtx = wssUrl + "?ctxId=" + ((SCSLogContext) logContext).getRequestCtx();
        LorlerixService lorlerixService = new LorlerixService(agentType, scmScannerInfo.getUnifiedAgentVersion(), scmScannerInfo.getUnifiedAgentVersion(), wssUrlWithCtx);
        final String proxyHost = ConfigurationMgr.getString("proxy.host", null);
        final String proxyPort = ConfigurationMgr.getString("proxy.port", null);
        final String proxyUser = ConfigurationMgr.getString("proxy.user", null);
        final String proxyPassword = ConfigurationMgr.getString("proxy.password", null);

        if (StringUtils.isNotEmpty(proxyHost)) {
            lorlerixService.getClient().setProxy(proxyHost, Integer.valueOf(proxyPort), proxyUser, proxyPassword);
        }
        return lorlerixService;
    }

    /**
     * Sends an OVERRIDE inventory update carrying the projects, scan summary and contributions.
     * Properties from the request are added first, and extraPropertiesToInclude then replaces any
     * shared keys. contributionInfos must already be set by scanDirectory, which the caller
     * guarantees by updating only non-failed scans.
     */
    private void updateLorleRix(LogContext logContext, SourceControlScanRequest request, Collection<AgentProjectInfo> projectInfos, Map<String, String> extraPropertiesToInclude) throws WssServiceException {
        LorlerixService service = createService(logContext, this.wssUrl, request.getRequestOrigin());
        UpdateInventoryRequest updateInventoryRequest = new UpdateInventoryRequest(request.getOrgToken(), request.getRequesterEmail(), UpdateType.OVERRIDE, null, null, projectInfos, request.getUserKey(), null, null, null, this.scanSummaryInfo);
        updateInventoryRequest.setContributions(contributionInfos);
        Map<String, String> extraProperties = getExtraProperties(request);
        extraProperties.put("contributionsAvailable", String.valueOf(!contributionInfos.isEmpty()));
        if (extraPropertiesToInclude != null) {
            extraProperties.putAll(extraPropertiesToInclude);
        }

        // Request scan tags are added to every project's tag set, creating the set when it is
        // null, before the request is sent.
        Map<String, String> scanTags = request.getScanTags();
        if (projectInfos != null && scanTags != null && (!scanTags.isEmpty())) {
            projectInfos.forEach(projectInfo -> {
                if (projectInfo.getProjectTags() == null) {
                    projectInfo.setProjectTags(new HashSet<>());
                }
                scanTags.forEach((key, value) -> projectInfo.getProjectTags().add(new ProjectTag(key, value)));
            });
        }
        updateInventoryRequest.setExtraProperties(extraProperties);

        service.update(updateInventoryRequest);
    }

    /**
     * Only non-empty request values are included. The installation id is sent under both
     * "gitHubInstallationId" and "scmInstallationId", and the hook name is sent as "branchName".
     */
    public static Map<String, String> getExtraProperties(SourceControlScanRequest request) {
        Map<String, String> extraProperties = new HashMap<>();
        if (StringUtils.isNotEmpty(request.getScmInstallationId())) {
            extraProperties.put("gitHubInstallationId", request.getScmInstallationId());
        }
        if (StringUtils.isNotEmpty(request.getScmInstallationId())) {
            extraProperties.put("scmInstallationId", request.getScmInstallationId());
        }
        if (StringUtils.isNotEmpty(request.getScmApplicationId())) {
            extraProperties.put("scmApplicationId", request.getScmApplicationId());
        }
        if (StringUtils.isNotEmpty(request.getCommitUrl())) {
            extraProperties.put("commitUrl", request.getCommitUrl());
        }
        if (StringUtils.isNotEmpty(request.getCommitId())) {
            extraProperties.put("commitId", request.getCommitId());
        }
        if (StringUtils.isNotEmpty(request.getCheckRunId())) {
            extraProperties.put("checkRunId", request.getCheckRunId());
        }
        if (StringUtils.isNotEmpty(request.getHookName())) {
            extraProperties.put("branchName", request.getHookName());
        }
        if (StringUtils.isNotEmpty(request.getOwner())) {
            extraProperties.put("owner", request.getOwner());
        }
        if (StringUtils.isNotEmpty(request.getRepository())) {
            extraProperties.put("repository", request.getRepository());
        }
        if (StringUtils.isNotEmpty(request.getUserOrgToken())) {
            extraProperties.put("userOrgToken", request.getUserOrgToken());
        }
        if (StringUtils.isNotEmpty(request.getSetupOrgToken())) {
            extraProperties.put("setupOrgToken", request.getSetupOrgToken());
        }
        if (StringUtils.isNotEmpty(request.getPrId())) {
            extraProperties.put("prId", request.getPrId());
        }
        return extraProperties;
    }

    private void saveEventsLogToFile(LogContext logContext, String requestToken) {
        AmazonS3Connector amazonS3Connector = new AmazonS3ConnectorImpl();
        File githubScannerZippedLogFile = null;
        // Logs from successful scans and failed scans go to different S3 directories.
        String s3Directory = this.scanSucceeded ? "github-scanner-logs" : "scanner-failure";
        String bucketName = ConfigurationMgr.getString("aws.s3.bucket.name");

        String suffix = determineLogFileNameSuffix();

        try {
            logger.info(LogScannerUtils.formatLogMessage(logContext, "Create log file to save external logs"));
            // For example, token "t", context "c" and a timed-out scan give a temp file name that
            // starts with "log_t_c-timeout_" and ends in ".wszip".
            githubScannerZippedLogFile = File.createTempFile(LOG_ + requestToken + "_" + logContext.getContextId() + suffix + UNDERSCORE, WSZIP_EXTENSION);
            logger.info(LogScannerUtils.formatLogMessage(logContext, "Log file name: '{}'"), githubScannerZippedLogFile.getName());

            StringBuilder stringBuilder = new StringBuilder();
            File githubScannerLogFile = new File(this.logFilePath);
            // A missing or empty log file skips compression and upload completely. Otherwise the
            // whole file is read into memory, compressed as one string, and written before the
            // upload.
            if (githubScannerLogFile.exists() && githubScannerLogFile.length() > 0) {
                Stream<String> lines = Files.lines(githubScannerLogFile.toPath(), StandardCharsets.UTF_8);
                if (lines != null) {
                    lines.forEach(line -> {
                        stringBuilder.append(line);
                        stringBuilder.append(DOWN_LINE);
                    });
                    lines.close();
                }

                try (PrintWriter printWriter = new PrintWriter(new FileOutputStream(githubScannerZippedLogFile, true))) {
                    printWriter.println(ZipUtils.compressString(stringBuilder.toString()));
                } catch (FileNotFoundException e) {
                    logger.error(LogScannerUtils.formatLogMessage(logContext, "Can't find file - {}"), githubScannerZippedLogFile.getAbsolutePath());
                } catch (Exception e) {
                    logger.error(LogScannerUtils.formatLogMessage(logContext, "Error writing compress string - {}"), e.getMessage());
                }

                logger.info(LogScannerUtils.formatLogMessage(logContext, "Uploading plugin request to S3"));
                String link = amazonS3Connector.uploadToS3Bucket(logContext, bucketName, s3Directory, githubScannerZippedLogFile, false,true);
                logger.info(LogScannerUtils.formatLogMessage(logContext, "Successfully uploaded plugin request to S3: {}"), link);
            }
        } catch (IOException e) {
            logger.info(LogScannerUtils.formatLogMessage(logContext, "Failed to write logs to file - {}"), e.getMessage());
        } catch (Throwable t) {
            logger.warn(LogScannerUtils.formatLogMessage(logContext, "Failed to upload logs to s3 - {}"), t.getMessage());
        } finally {
            try {
                if (githubScannerZippedLogFile != null && githubScannerZippedLogFile.exists()) {
                    Files.deleteIfExists(githubScannerZippedLogFile.toPath());
                }
            } catch (IOException e) {
                logger.info(LogScannerUtils.formatLogMessage(logContext, "Couldn't delete file"));
            }
        }
    }

    /**
     * Returns "" for successful scans, so only failed scans get "-exception" or "-timeout" in the
     * log file name.
     */
    private String determineLogFileNameSuffix() {
        String suffix = "";
        if (this.scanFailType == ScanFailType.EXCEPTION) {
            suffix = "-exception";
        } else if (this.scanFailType == ScanFailType.TIMEOUT) {
            suffix = "-timeout";
        }
        return suffix;
    }

    /**
     * Builds a summary request from the org token, user key and projects, using the same service
     * setup as the inventory update.
     */
    private void summaryScan(LogContext logContext, SourceControlScanRequest request, Collection<AgentProjectInfo> projectInfos) throws WssServiceException {
        LorlerixService service = createService(logContext, this.wssUrl, request.getRequestOrigin());
        SummaryScanRequest summaryScanRequest = new SummaryScanRequest(request.getOrgToken(), projectInfos);
        summaryScanRequest.setUserKey(request.getUserKey());

        service.summaryScan(summaryScanRequest);
    }

    /**
     * Each top-level JSON value is stored as its string form, so nested objects and arrays become
     * JSON text. The static entries are added afterwards and replace any request keys of the same
     * name. A null array returns empty properties without the static entries, and invalid JSON
     * throws JSONException.
     */
    public static FSAConfigProperties createConfigFile(byte[] configJsonByteArray) {
        FSAConfigProperties properties = new FSAConfigProperties();

        if (configJsonByteArray != null) {
            String jsonString = new String(configJsonByteArray, StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(jsonString);

            // Use an iterator to go through all entries in the JSON object
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = jsonObject.get(key).toString();
                properties.setProperty(key, value); // Set the properties
            }

            // Add static properties at the end
            properties.put("includes", ExtensionUtils.INCLUDES);
            properties.put("archiveExtractionDepth", ARCHIVE_EXTRACTION_DEPTH);
            properties.put("archiveIncludes", ExtensionUtils.ARCHIVE_INCLUDES);
            properties.put("archiveExcludes", ExtensionUtils.ARCHIVE_EXCLUDES);
            properties.put("partialSha1Match", PARTIAL_SHA1_MATCH);
            properties.put("case.sensitive.glob", CASE_SENSITIVE_GLOB);
        }

        return properties;
    }

    /**
     * Joins the non-blank lines with ", ", leaving a trailing separator; for example, "a\r\n\nb"
     * logs "a, b, ".
     */
    private void printConfiguration(String printConfigurations, LogContext logContext) {
        StringBuilder builder = new StringBuilder();
        String[] split = printConfigurations.split("\\r?\\n");
        List<String> lines = Arrays.stream(split)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());

        for (int i = 0; i < lines.size(); i++) {
            builder.append(lines.get(i) + ", ");
        }

        logger.info(LogScannerUtils.formatLogMessage(logContext, builder.toString()));
    }


    /**
     * Records why the agent scan failed; it is used only to choose the log file suffix.
     */
    private enum ScanFailType {
        TIMEOUT,
        EXCEPTION
    }
}
