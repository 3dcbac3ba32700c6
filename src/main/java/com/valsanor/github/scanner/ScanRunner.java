/*
 * Handles one source-control scan request from start to finish. It picks a connector manager from
 * the request origin and rejects requests over the dequeue limit. It then starts a background
 * keep-alive that also enforces an overall request timeout, clones the target repository (and an
 * optional customization repository) under a clone timeout, and runs the scanner chosen from the
 * request flags. Scan states are sent to the connector at each stage, while phase results build up
 * in the PublishResultsMsg object and are queued at the end. Every path that reaches cloning
 * cancels the keep-alive future, queues results and tries to upload the log files to a configured
 * log repository.
 */
package com.valsanor.github.scanner;

import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.github.scanner.api.dto.ScanState;
import com.valsanor.github.scanner.connector.PushMethod;
import com.valsanor.github.scanner.connector.ws.service.WsConnector;
import com.valsanor.github.scanner.manager.ConnectorManager;
import com.valsanor.github.scanner.manager.impl.AmazonConnectorManagerImpl;
import com.valsanor.github.scanner.manager.impl.GitConnectorManagerImpl;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.SupportedAgents;
import com.valsanor.github.scanner.model.queue.PublishResultsMsg;
import com.valsanor.github.scanner.model.queue.ScmPhase;
import com.valsanor.github.scanner.service.GitScannerImpl;
import com.valsanor.github.scanner.service.IaCScanner;
import com.valsanor.github.scanner.service.SastClocScanner;
import com.valsanor.github.scanner.service.SastScanner;
import com.valsanor.github.scanner.service.ScaWrapper;
import com.valsanor.github.scanner.service.Scanner;
import com.valsanor.github.scanner.service.llm.LlmScanner;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.SCSLogContext;
import com.valsanor.github.scanner.utils.TimeUtils;
import com.valsanor.github.scanner.utils.compression.ZipUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;
import com.valsanor.github.scanner.utils.exceptions.TimeoutException;
import com.valsanor.github.scanner.utils.versioning.VersioningHandler;
import com.valsanor.scanner.registry.utils.Constants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.AgentProjectInfo;

public class ScanRunner {

    final static Logger logger = LoggerFactory.getLogger(ScanRunner.class);
    private final String wssUrl;
    private final String logFilePath;
    private final String externalLogPath;
    private static final int KEEP_ALIVE_DELAY_IN_SECONDS = 30;
    /**
     * One hour in seconds, used only when the activation key is disabled after a failed clone.
     */
    private static final int DISABLED_ACTIVATION_KEY_SLEEP_TIME_IN_SECONDS = 60 * 60;
    /**
     * 6 * 60 = 360 minutes, so a request may run six hours in total, clone included, before the
     * keep-alive marks it failed.
     */
    public static final int DEFAULT_REQUEST_TIMEOUT_MINUTES = 6 * 60;
    /**
     * Fallback in minutes passed to the configuration lookup of the clone timeout; it bounds only
     * the clone step.
     */
    private static final int DEFAULT_CLONE_TIMEOUT_MINUTES = 30;
    /**
     * Compared with both the configured SAST routing group and the request's routing key; the cloc
     * pre-scan is tried only when both equal it.
     */
    public final static String SAST_SCAN_DEFAULT_ROUTING_GROUP = "1";
    /**
     * Static, so every ScanRunner instance shares this lock for the keep-alive check-then-update.
     */
    private static final Object syncObj = new Object();

    /**
     * Collects request metadata and per-phase status; it is queued at the end of both the
     * clone-failure path and the scan path.
     */
    private PublishResultsMsg publishResultMsg = PublishResultsMsg.getInstance();
    /**
     * Size threshold in MB: when the summed log sizes are above it, log upload switches from the
     * upload API to pushing through a cloned repository.
     */
    private static final int DEFAULT_GITHUB_UPLOAD_API_FILE_SIZE_LIMIT_MB = 200;
    private boolean scanSucceeded;


    /**
     * wssUrl is handed to each scanner; logFilePath is uploaded on every path past cloning,
     * externalLogPath only after a scan has run.
     */
    public ScanRunner(String wssUrl, String logFilePath, String externalLogPath) {
        this.wssUrl = wssUrl;
        this.logFilePath = logFilePath;
        this.externalLogPath = externalLogPath;
    }

    /**
     * This method handles the repository scan request. <br>
     * The main steps are:
     * <ul>
     * <li>checking whether the request is valid
     * <li>cloning the repository
     * <li>getting the files to scan
     * <li>updating scan state throughout the request flow
     * </ul>
     *
     * @param logContext     - The scan log context
     * @param wssConnector   - The LorleRix connector object
     * @param scanRequest    - object with all the scan relevant data
     * @return 0 if succeeded to handle request, 1 otherwise
     */
    int handleScanRequest(SCSLogContext logContext, final WsConnector wssConnector, SourceControlScanRequest scanRequest) {
        // Runs first so every later log line carries the request's id and context.
        setLogContext(logContext, scanRequest);
        // Set before validation so results queued on any later path describe this request.
        publishResultMsg.setMetaData(scanRequest);
        File directory;
        File globalCustomizationRepoDirectory;
        // Unknown origins still get a manager, see getConnectorManger.
        ConnectorManager connectorManger = getConnectorManger(logContext, scanRequest.getRequestOrigin(), wssConnector);

        // A rejected request returns without cancelling anything because no keep-alive is running
        // yet.
        if (!isValidScan(logContext, wssConnector, scanRequest, connectorManger)) {
            return 1;
        }

        final CompletableFuture keepAlive;
        try {
            // The start time is taken here, so the request timeout covers cloning and scanning
            // together.
            keepAlive = startRequestKeepAlive(logContext, wssConnector, scanRequest, new Date().getTime());
        } catch (TimeoutException e) {
            return 1;
        }

        logger.info(LogUtils.formatLogMessage(logContext, "Handling requestId: " + scanRequest.getId() + " Dequeue count: " + scanRequest.getDequeueCount()));
        wssConnector.updateScanState(logContext, scanRequest.getId(), ScanState.CLONING);

        try {
            directory = performClone(logContext, wssConnector, scanRequest, new AgentProjectInfo(), connectorManger);
            // A failure while cloning the customization repository also lands in the catch below,
            // so it fails the whole request just like a main clone failure.
            globalCustomizationRepoDirectory = cloneGlobalCustomizationRepo(logContext, scanRequest, connectorManger);
            if (globalCustomizationRepoDirectory != null) {
                // A JVM-wide system property, so other code in the process can read the
                // customization directory through it.
                System.setProperty("globalCustomizationDir", globalCustomizationRepoDirectory.getAbsolutePath());
            }
        } catch (Exception ex) {
            // Any exception ends here, including the one performClone throws for a null directory;
            // the keep-alive is cancelled inside.
            return handleFailedCloning(logContext, wssConnector, scanRequest, connectorManger, keepAlive);
        }

        VersioningHandler.versioningHandler(logContext, scanRequest);

        return performScan(logContext, wssConnector, scanRequest, connectorManger, keepAlive, directory);
    }

    /**
     * Runs the connector's getFilesToScan on a separate thread so the wait can be bounded: with
     * the default of 30 minutes, a clone still running at 30 minutes is abandoned. A timeout or an
     * error records a failed CLONING phase with the elapsed time and leaves cloneDir null. A null
     * directory, including one returned without any error, becomes an exception for the caller to
     * handle.
     */
    private File performClone(SCSLogContext logContext, WsConnector wssConnector,
                              SourceControlScanRequest scanRequest, AgentProjectInfo agentProjectInfo,
                              ConnectorManager connectorManager) throws Exception {
        ExecutorService executor = Executors.newCachedThreadPool();
        Callable<Object> task = () -> connectorManager.getFilesToScan(logContext, scanRequest, agentProjectInfo);

        Future<Object> future = executor.submit(task);
        File cloneDir = null;
        int cloneTimeout = ConfigurationMgr.getInt("scm.scanner.wss.clone.timeout", DEFAULT_CLONE_TIMEOUT_MINUTES, true, logContext, "LorleRix scan timeout");
        long startTime = System.currentTimeMillis();
        try {

            // Blocks the calling thread until the clone thread returns or the timeout passes.
            cloneDir = (File) future.get(cloneTimeout, TimeUnit.MINUTES);
        } catch (java.util.concurrent.TimeoutException ex) {
            long endTime = System.currentTimeMillis();
            String timeInSeconds = TimeUtils.getTimeDescription(startTime, endTime);
            logger.error(LogScannerUtils.formatLogMessage(logContext, "Looks like clonning repository is taking too long, Github scanner cancelled the scan."));
            publishResultMsg.addPhaseStatus(ex.getMessage(), timeInSeconds, 1, ScmPhase.CLONING);
        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            String timeInSeconds = TimeUtils.getTimeDescription(startTime, endTime);
            logger.error(LogScannerUtils.formatLogMessage(logContext, "Error cloning repository: {}"), e);
            publishResultMsg.addPhaseStatus(e.getMessage(), timeInSeconds, 1, ScmPhase.CLONING);
        } finally {
            // cancel(true) requests interruption of the clone thread if it is still running; on a
            // finished future it has no effect.
            if (!future.isCancelled()) {
                future.cancel(true);
            }
        }
        if (cloneDir == null) {
            throw new Exception("clonning time-out!");
        }
        logger.info(LogScannerUtils.formatLogMessage(logContext, "Successfully clone repository to: {}"), cloneDir.getAbsolutePath());
        return cloneDir;
    }

    /**
     * Rejects a request whose dequeue count exceeds the connector's maximum and marks it FAILED:
     * with a maximum of 3, a count of 3 passes and 4 is rejected.
     */
    private boolean isValidScan(SCSLogContext logContext, WsConnector wssConnector, SourceControlScanRequest scanRequest, ConnectorManager connectorManger) {
        int maxDequeueTimes = connectorManger.getMaxDequeueTimes(logContext);
        logger.info(LogUtils.formatLogMessage(logContext, "max dequeue count = {}"), maxDequeueTimes);
        if (scanRequest.getDequeueCount() > maxDequeueTimes) {
            wssConnector.updateScanState(logContext, scanRequest.getId(), ScanState.FAILED);
            logger.error(LogUtils.formatLogMessage(logContext, "Dequeue message retries count reached to max : " + scanRequest.getId() + " Dequeue count: " + scanRequest.getDequeueCount()));
            return false;
        }
        // An empty clone URL is rejected without any state update, except for the one origin named
        // here, which may arrive with an empty URL.
        if (scanRequest.getCloneUrl().isEmpty() && !SupportedAgents.BOLT_4_AZURE_DEVOPS_SCANNER.value().equalsIgnoreCase(scanRequest.getRequestOrigin())) {
            return false;
        }
        return true;
    }

    /**
     * @return Always returns 1
     */
    private int handleFailedCloning(SCSLogContext logContext, WsConnector wssConnector, SourceControlScanRequest scanRequest, ConnectorManager connectorManger, CompletableFuture keepAlive) {
        // Stopped first so no keep-alive is sent for a request that is about to be marked failed
        // or pending retry.
        keepAlive.cancel(true);
        String retry = ConfigurationMgr.getString("retry.on.failed.clone", "true");
        // A retry needs both the setting (default "true") and the result message asking for one;
        // otherwise the request is marked FAILED.
        boolean shouldRetry = Boolean.parseBoolean(retry) && publishResultMsg.isRetryRequired();
        ScanState scanstate = shouldRetry ? ScanState.PENDING_RETRY : ScanState.FAILED;
        wssConnector.updateScanState(logContext, scanRequest.getId(), scanstate);
        // Queues the failed CLONING phase status recorded by performClone.
        publishResultMsg.addMessageToQueue(logContext, wssConnector, scanRequest);
        // if activation key disabled, sleep for 1 hour to block scan requests
        if (ConfigurationMgr.isActivationKeyDisabled()) {
            logger.error(LogUtils.formatLogMessage(logContext, "Activation key is disabled! In order to block usage, sleeping for {} seconds"), DISABLED_ACTIVATION_KEY_SLEEP_TIME_IN_SECONDS);
            try {
                // 3600 * 1000 = 3,600,000 ms; this blocks the calling thread before the logs are
                // uploaded and before 1 is returned.
                Thread.sleep(DISABLED_ACTIVATION_KEY_SLEEP_TIME_IN_SECONDS * 1000);
            } catch (Exception e) {
                logger.error(LogUtils.formatLogMessage(logContext, "{}"), e.getMessage(), e);
            }
        }
        // Only the main log file is uploaded on this path; the external log is added only after a
        // scan.
        uploadLogsToRepo(logContext, scanRequest, connectorManger, logFilePath);
        return 1;
    }

    /**
     * Marks SCANNING, runs the scanner chosen from the request flags, sets DONE or FAILED, then
     * runs IaC if requested. The outer finally runs on every return, including the early cloc
     * return, so the keep-alive is always cancelled, results are queued and both log files are
     * uploaded.
     */
    private int performScan(SCSLogContext logContext, WsConnector wssConnector, SourceControlScanRequest scanRequest, ConnectorManager connectorManger, CompletableFuture keepAlive, File directory) {
        ScanState scanState;
        long startTime = System.currentTimeMillis();
        try {
            try {
                wssConnector.updateScanState(logContext, scanRequest.getId(), ScanState.SCANNING);
                Scanner scanner;
                if (scanRequest.isSastScan()) {
                    // When cloc analysis applies and its update succeeds, the method returns 0 at
                    // once, which skips the full SAST scan, the DONE state update and the IaC
                    // scan. If the update fails, the full SastScanner runs afterwards.
                    if (shouldRunClocAnalysis(scanRequest)) {
                        Scanner clocScanner = new SastClocScanner(wssConnector, wssUrl);
                        clocScanner.scanDirectoryAndUpdate(logContext, scanRequest, directory);
                        if (clocScanner.isUpdateSucceeded()) {
                            return 0;
                        }
                    }
                    scanner = new SastScanner(wssConnector, wssUrl);
                    scanner.scanDirectoryAndUpdate(logContext, scanRequest, directory);
                } else if (scanRequest.isLlmScan()) {
                    scanner = new LlmScanner(wssUrl);
                    scanner.scanDirectoryAndUpdate(logContext, scanRequest, directory);
                } else if (scanRequest.isScaWrapperScan() && (ConfigurationMgr.isScaToolMode() || ConfigurationMgr.isProdRequest(scanRequest))){
                    scanner = new ScaWrapper(wssConnector, wssUrl, logFilePath);
                    scanner.scanDirectoryAndUpdate(logContext, scanRequest, directory);
                } else {
                    scanner = new GitScannerImpl(wssConnector, wssUrl, logFilePath);
                    scanner.scanDirectoryAndUpdate(logContext, scanRequest, directory);
                }
                // DONE requires both the scan and its update to the connector to succeed.
                scanState = (scanner.isScanSucceeded() && scanner.isUpdateSucceeded()) ? ScanState.DONE : ScanState.FAILED;
                wssConnector.updateScanState(logContext, scanRequest.getId(), scanState);

                long endTime = System.currentTimeMillis();
                // Logged before IaC, so IaC time is not part of this total.
                logger.info(LogUtils.printCustomLog(logContext, "TOTAL_RUNNING_TIME", String.valueOf(TimeUtils.getTimeInSeconds(startTime, endTime)), "Scan total running time took {} "), TimeUtils.getTimeDescription(startTime, endTime));
                // IaC runs when it is enabled or a framework is set. An IaC exception goes to the
                // catch below, which overwrites the DONE state with FAILED and returns 1.
                if(scanRequest.isEnableIaC() || scanRequest.getIaCFramework() != null){
                    IaCScanner iaCScanner = new IaCScanner(connectorManger);
                    iaCScanner.scanDirectoryAndUpdate(logContext,scanRequest,directory);
                }
                return 0;
            } catch (Exception e) {
                long endTime = System.currentTimeMillis();
                String totalTime = TimeUtils.getTimeDescription(startTime, endTime);
                logger.error(LogUtils.getExceptionErrorMessage(logContext, e, "An critical error occurred"));
                wssConnector.updateScanState(logContext, scanRequest.getId(), ScanState.FAILED);
                // Recorded as a failed SCANNING phase with the elapsed time; the finally block
                // queues it.
                publishResultMsg.addPhaseStatus(e.getMessage(), totalTime, 1, ScmPhase.SCANNING);
                return 1;
            }
        } finally {
            keepAlive.cancel(true);
            publishResultMsg.addMessageToQueue(logContext, wssConnector, scanRequest);
            uploadLogsToRepo(logContext, scanRequest, connectorManger, logFilePath, externalLogPath);
        }
    }


    /**
     * The constant is the receiver of equals, so a missing setting or a null routing key gives
     * false rather than an error.
     */
    private static boolean shouldRunClocAnalysis(SourceControlScanRequest scanRequest) {
        String scannerRoutingGroup = ConfigurationMgr.getString("scm.sast.routing.group");
        return SAST_SCAN_DEFAULT_ROUTING_GROUP.equals(scannerRoutingGroup) && SAST_SCAN_DEFAULT_ROUTING_GROUP.equals(scanRequest.getRoutingKey());
    }

    /**
     * The request context is overwritten only when the request carries a non-empty one; the
     * request id is always set.
     */
    private void setLogContext(SCSLogContext logContext, SourceControlScanRequest scanRequest) {
        String originRequestCtx = scanRequest.getLogContext();
        if (StringUtils.isNotEmpty(originRequestCtx)) {
            logContext.setRequestCtx(originRequestCtx);
        }
        logContext.setRequestId(scanRequest.getId());
    }

    /**
     * Zips the given log files and pushes the zip to the log repository branch, doing nothing when
     * the log repo URL or branch is empty. It writes log-repo values into scanRequest (owner and
     * repository, or clone URL, hook name, cleared commit and PR ids, plus installation id), and
     * both callers call it last. Every exception is caught and logged, so a failed upload never
     * changes the caller's return value.
     */
    static void uploadLogsToRepo(SCSLogContext logContext,
                                 SourceControlScanRequest scanRequest,
                                 ConnectorManager connectorManager,
                                 String... logFileLocations) {
        String logRepoCloneUrl = scanRequest.getLogRepoCloneUrl();
        String logRepoBranchName = scanRequest.getLogRepoBranchName();
        if (StringUtils.isEmpty(logRepoCloneUrl) || StringUtils.isEmpty(logRepoBranchName)) {
            return;
        }

        try {
            double logFileSizeMb = 0;

            for (String logFileLocation : logFileLocations) {
                // Files.size throws for a missing file, which aborts the whole upload through the
                // catch. Example: logs of 150 MB and 80 MB sum to 230 MB.
                logFileSizeMb += Files.size(Paths.get(logFileLocation)) / (1024.0 * 1024);
            }
            int logFileSizeLimit = ConfigurationMgr.getInt("github.api.unzipped.log.size.limit.mb", DEFAULT_GITHUB_UPLOAD_API_FILE_SIZE_LIMIT_MB, true, logContext, "logs file size limit for using github upload API");
            // With the default limit of 200, the 230 MB example selects the clone-and-push path,
            // while 180 MB would stay on the API path.
            boolean cloneAndUseGitShell = logFileSizeMb > logFileSizeLimit;
            String requestOrigin = scanRequest.getRequestOrigin();
            boolean githubScan = SupportedAgents.BOLT_4_GITHUB_SCANNER.value().equalsIgnoreCase(requestOrigin) || SupportedAgents.BOLT_4_OP_GITHUB_SCANNER.value().equalsIgnoreCase(requestOrigin);

            String zipFileDir;
            PushMethod pushMethod;
            // Only GitHub origins under the limit use the upload API; GitHub origins over it use
            // the git shell, and all other origins use JGit.
            if (githubScan && !cloneAndUseGitShell) {
                pushMethod = PushMethod.API;
                // Owner and repository are the last two path segments: a URL ending in
                // /team/logs.git gives owner "team" and repository "logs".
                String[] cloneUrlParts = logRepoCloneUrl.split("/");

                if (cloneUrlParts.length < 2) {
                    logger.warn(LogUtils.formatLogMessage(logContext, "Failed to extract repository from clone url: " + logRepoCloneUrl));
                    return;
                }

                String logRepoOwnerName = cloneUrlParts[cloneUrlParts.length - 2];
                String logRepoName = cloneUrlParts[cloneUrlParts.length - 1].replace(".git", "");
                scanRequest.setOwner(logRepoOwnerName);
                scanRequest.setRepository(logRepoName);
                scanRequest.setScmInstallationId(scanRequest.getLogRepoInstallationId());
                // The zip goes to the temp directory because no clone exists on this path.
                zipFileDir = Constants.TEMP_DIR;
            } else {

                pushMethod = githubScan ? PushMethod.GIT_SHELL : PushMethod.JGIT;
                // The request is repointed at the log repository and branch so getFilesToScan
                // clones that instead of the scanned repository; commit and PR ids are cleared so
                // they do not carry over from the scan.
                scanRequest.setCloneUrl(logRepoCloneUrl);
                scanRequest.setHookName(logRepoBranchName);
                scanRequest.setScmInstallationId(scanRequest.getLogRepoInstallationId());
                scanRequest.setCommitId(null);
                scanRequest.setPrId(null);
                File logRepoCloneDir = connectorManager.getFilesToScan(logContext, scanRequest, new AgentProjectInfo());
                if (logRepoCloneDir == null) {
                    logger.error(LogUtils.formatLogMessage(logContext, "Failed to clone logs repo"));
                    return;
                }
                // The zip is written inside the cloned log repository, and that directory is what
                // pushFileToBranch receives.
                zipFileDir = logRepoCloneDir.getAbsolutePath();
            }

            // Named by the request's log context, giving scanner_logs_<context>.zip.
            String zipFilePath = zipFileDir + File.separator + "scanner_logs_" + scanRequest.getLogContext() + ".zip";
            ZipUtils.compressFiles(zipFilePath, logFileLocations);
            connectorManager.pushFileToBranch(logContext, scanRequest, zipFileDir, false, logRepoBranchName, zipFilePath, "Added log files for scan token " + scanRequest.getLogContext(), pushMethod);
        } catch (Exception ex) {
            logger.error(LogUtils.formatLogMessage(logContext, "Failed to upload logs to repository"), ex);
        }
    }



    /**
     * Origins that are unknown or not matched by a case fall back to GitConnectorManagerImpl with
     * a warning, so a manager is always returned; only the one origin listed separately gets
     * AmazonConnectorManagerImpl.
     */
    private ConnectorManager getConnectorManger(LogContext logContext,String requestOrigin, WsConnector wsConnector){
        ConnectorManager connectorManager;
        SupportedAgents supportedAgentByValue = getSupportedAgentByValue(requestOrigin);
        if(supportedAgentByValue!=null){
            switch (supportedAgentByValue){
                case BOLT_4_GITHUB_SCANNER:
                case GITHUB_SCANNER:
                case BOLT_4_OP_GITHUB_SCANNER:
                case BOLT_4_OP_GITLAB_SCANNER:
                case BOLT_4_AZURE_REPOS_SCANNER:
                case BOLT_4_BITBUCKET_SCANNER:
                case BOLT_4_OP_BITBUCKET_SCANNER:
                    connectorManager = new GitConnectorManagerImpl(wsConnector);
                    break;
                case BOLT_4_AZURE_DEVOPS_SCANNER:
                    connectorManager = new AmazonConnectorManagerImpl(wsConnector);
                    break;
                default:
                    logger.warn(LogUtils.formatLogMessage(logContext,"Request origin {} is not supported"), requestOrigin);
                    connectorManager = new GitConnectorManagerImpl(wsConnector);
                    break;
            }
        } else {
            logger.warn(LogUtils.formatLogMessage(logContext,"Request origin {} is not supported"), requestOrigin);
            connectorManager = new GitConnectorManagerImpl(wsConnector);
        }
        return connectorManager;
    }

    /**
     * Exact, case-sensitive match on each value; null or unknown input yields null, while the
     * origin checks elsewhere in this class ignore case.
     */
    private SupportedAgents getSupportedAgentByValue(String supportedAgentValue){
        for (SupportedAgents supportedAgent : SupportedAgents.values()) {
            if(supportedAgent.value().equals(supportedAgentValue)){
                return supportedAgent;
            }
        }

        return null;
    }

    /**
     * Returns null when no customization repository or branch is set, or when its clone returns
     * null. Exceptions from getFilesToScan reach handleScanRequest and fail the request as a clone
     * failure. Unlike uploadLogsToRepo, it builds a separate request with toBuilder and leaves the
     * scan request's fields unchanged.
     */
    private File cloneGlobalCustomizationRepo(SCSLogContext logContext,SourceControlScanRequest scanRequest, ConnectorManager connectorManager) {
        String customizationRepoCloneUrl = scanRequest.getCustomizationRepoUrl();
        String customizationRepoBranchName = scanRequest.getCustomizationRepoBranchName();
        if (StringUtils.isEmpty(customizationRepoCloneUrl) || StringUtils.isEmpty(customizationRepoBranchName)) {
            return null;
        }
        SourceControlScanRequest customizationRepoScanRequest = scanRequest.toBuilder()
                .cloneUrl(customizationRepoCloneUrl)
                .hookName(customizationRepoBranchName)
                .scmInstallationId(scanRequest.getCustomizationRepoInstallationId())
                .commitId(null)
                .prId(null).build();

        File customizationRepoCloneDir = connectorManager.getFilesToScan(logContext, customizationRepoScanRequest, new AgentProjectInfo());
        if (customizationRepoCloneDir == null) {
            logger.error(LogUtils.formatLogMessage(logContext, "Failed to clone global customization repo {}"), customizationRepoCloneUrl);
            return null;
        }

        return customizationRepoCloneDir;
    }

    public String getWssUrl() {
        return wssUrl;
    }

    /**
     * Starts a background loop and returns its future; callers stop the loop by cancelling that
     * future. Every 30 seconds the loop sends a keep-alive for the scan id and checks the total
     * elapsed time. With the default of 360 minutes, once more than 21,600,000 ms have passed
     * since startTime, it marks the scan FAILED and completes the future. This only changes the
     * state and does not interrupt the scan running on the calling thread.
     */
    private static CompletableFuture startRequestKeepAlive(SCSLogContext logContext, WsConnector wssConnector, SourceControlScanRequest scanRequestMessage, long startTime) throws TimeoutException {
        CompletableFuture currentTask = new CompletableFuture<>();
        ExecutorService executor = Executors.newCachedThreadPool();

        int requestTimeoutInMinutes = ConfigurationMgr.getInt("scm.scanner.request.timeout", DEFAULT_REQUEST_TIMEOUT_MINUTES, true, logContext, "LorleRix request timeout");
        logger.info(LogUtils.formatLogMessage(logContext, "request time-out = {} minutes"), requestTimeoutInMinutes);
        executor.execute(() -> {
            String scanId = scanRequestMessage.getId();
            try {
                // Cancelling the future makes isDone true, so the loop ends at its next check.
                while (!currentTask.isDone()) {
                    try {
                        if (new Date().getTime() - startTime > requestTimeoutInMinutes * 60 * 1000) {
                            wssConnector.updateScanState(logContext, scanRequestMessage.getId(), ScanState.FAILED);
                            logger.error(LogUtils.formatLogMessage(logContext, "Request handling time out - scan took more than expected ({} minutes); SCAN_ID={}"), requestTimeoutInMinutes, scanId);
                            currentTask.complete(null);
                            // This exception is caught just below and only logged. The loop ends
                            // because the future is now done.
                            throw new TimeoutException("Request handling time out - scan took more than expected (" + requestTimeoutInMinutes + " minutes); SCAN_ID=" + scanId);
                        }
                    } catch (Throwable t) {
                        logger.error(LogUtils.formatLogMessage(logContext, "failed handling time-out: {}"), t.getMessage());
                    }
                    // An interrupt during this sleep throws InterruptedException, which the outer
                    // catch turns into an exceptional completion.
                    Thread.sleep(KEEP_ALIVE_DELAY_IN_SECONDS * 1000L);
                    try {
                        synchronized (syncObj) { // re-check cancellation under the lock before updating the keep-alive
                            if (!currentTask.isDone()) {
                                wssConnector.updateScanKeepAlive(logContext, scanId);
                            }
                        }
                    } catch (Exception ex) {
                        logger.warn(LogUtils.formatLogMessage(logContext, "Failed to updateScanKeepAlive. ScanRequestId: " + scanRequestMessage.getId()), ex);
                    }
                }
                // Reached after cancellation or timeout; on a future that is already done this has
                // no effect.
                currentTask.complete(null);
            } catch (Exception ex) {
                logger.error(LogUtils.formatLogMessage(logContext, "Failed to updateScanKeepAlive. ScanRequestId: " + scanRequestMessage.getId()), ex);
                currentTask.completeExceptionally(ex);
            }
        });
        return currentTask;
    }

}
