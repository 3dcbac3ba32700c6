/*
 * Runs an external SCA wrapper command on a checked-out directory and records whether the scan and
 * the update succeeded. scanDirectoryAndUpdate reads and persists host rules first. It then writes
 * a JSON config that points the wrapper at a per-instance report file, runs the command, and
 * parses that report. The scan outcome is kept in instance fields that the Scanner accessors and
 * the log-upload step read later. A finally block always removes the temporary files and restores
 * private-registry files, and uploads the compressed log to S3 only for production or self-scan
 * requests.
 */
package com.valsanor.github.scanner.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.github.scanner.ScannerInfo;
import com.valsanor.github.scanner.ScmScannerInfo;
import com.valsanor.github.scanner.connector.AmazonS3Connector;
import com.valsanor.github.scanner.connector.amzonS3Connector.amzonS3ConnectorImpl.AmazonS3ConnectorImpl;
import com.valsanor.github.scanner.connector.ws.service.WsConnector;
import com.valsanor.github.scanner.manager.impl.HostRulesManagerImpl;
import com.valsanor.github.scanner.model.AgentInfo;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.SupportedAgents;
import com.valsanor.github.scanner.model.configuration.DetectionConfig;
import com.valsanor.github.scanner.model.configuration.ScaAuthConfig;
import com.valsanor.github.scanner.model.configuration.ScaIntegrationConfig;
import com.valsanor.github.scanner.model.configuration.ScaScanConfig;
import com.valsanor.github.scanner.model.configuration.ScaTimeoutsConfig;
import com.valsanor.github.scanner.model.configuration.ScaWrapperConfig;
import com.valsanor.github.scanner.model.queue.PublishResultsMsg;
import com.valsanor.github.scanner.model.queue.ScmPhase;
import com.valsanor.github.scanner.model.sca.SCAReport;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.TimeUtils;
import com.valsanor.github.scanner.utils.cleaner.CleanerUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;
import com.valsanor.scanner.registry.PrivateRegistriesHandler;
import com.valsanor.scanner.registry.models.DependencyManagerSettingsFile;
import com.valsanor.scanner.registry.models.HostRule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.utils.ZipUtils;
import org.lorlerix.utils.command.Command;

public class ScaWrapper implements Scanner {

    /**
     * Used to pick the log level handed to the wrapper, so the child process logs at the same
     * verbosity as this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(ScaWrapper.class);

    private static final String MEND_SCA_BIN_DIR = "MEND_SCA_BIN_DIR";
    /**
     * Minutes; added to the scan timeout to build the overall command limit in runWrapper and also
     * sent as the build-tool engine timeout.
     */
    private final static int PSB_DEFAULT_TIMEOUT_MIN = 120;
    private final static int DEFAULT_SCAN_TIMEOUT_MINUTES = 120;
    /**
     * The command timeouts are in seconds while the engine timeouts below are in minutes; for
     * example the default unified-agent command timeout is 15 * 60 = 900 seconds.
     */
    private final static int UA_COMMAND_DEFAULT_TIMEOUT = 15 * 60; // 15 minutes in seconds
    private final static int PSB_COMMAND_DEFAULT_TIMEOUT = 60 * 60; // 60 minutes in seconds
    private final static int REACHABILITY_COMMAND_DEFAULT_TIMEOUT = 30 * 60; // 30 minutes in seconds
    private final static int CLI_COMMAND_DEFAULT_TIMEOUT = 15 * 60; // 15 minutes in seconds
    private final static int UA_ENGINE_DEFAULT_TIMEOUT_MINUTES = 90;
    private final static int REACHABILITY_ENGINE_DEFAULT_TIMEOUT_MINUTES = 90;
    private final static int CLI_ENGINE_DEFAULT_TIMEOUT_MINUTES = 60;

    private static final String TRACE = "trace";
    private static final String DEBUG = "debug";
    private static final String INFO = "info";
    private static final String WARN = "warn";
    private static final String ERROR = "error";
    private static final String SCM = "SCM";

    /**
     * Service URL written into both the auth section and the authentication properties of the
     * generated configs.
     */
    private final String wssUrl;
    private final String logFilePath;
    private final String logsDirPath;
    private final HostRulesManagerImpl hostRulesManager;
    private final PublishResultsMsg publishResultsMsg = PublishResultsMsg.getInstance();
    /**
     * Filled by decryptHostRules at the start of each scan; buildConfig and getCallerProperties
     * read it, so they must run after that step.
     */
    private List<HostRule> hostRules;
    /**
     * Tri-state: null means no scan has run yet; the public accessors treat null the same as
     * false.
     */
    private Boolean scanSucceeded;
    private Boolean updateSucceeded;
    /**
     * Null while nothing has failed; selects the suffix of the uploaded log file name.
     */
    private ScanFailType scanFailType;
    /**
     * Only set by the three-argument constructor and only used by logStrictMode.
     */
    private WsConnector wsConnector;
    /**
     * Path the wrapper is told to write its report to; the same path is read back in
     * handleSCARunReport.
     */
    private String scaReportFilePath = "";

    /**
     * logFilePath must have a parent directory, because getLogsDir calls getParent() on it and a
     * bare file name would give null.
     */
    public ScaWrapper(String wssUrl, String logFilePath) throws IOException {
        this.wssUrl = wssUrl;
        this.logFilePath = logFilePath;
        this.logsDirPath = getLogsDir(logFilePath);
        this.hostRulesManager = new HostRulesManagerImpl();
        // Each instance creates its own empty temp report file, so concurrent instances do not
        // share a report path.
        this.scaReportFilePath = Files.createTempFile("scaReport", ".json").toString();
    }

    public ScaWrapper(WsConnector wsConnector, String wssUrl, String logFilePath) throws IOException {
        this.wssUrl = wssUrl;
        this.logFilePath = logFilePath;
        this.logsDirPath = getLogsDir(logFilePath);
        this.hostRulesManager = new HostRulesManagerImpl();
        this.wsConnector = wsConnector;
        this.scaReportFilePath = Files.createTempFile("scaReport", ".json").toString();
    }

    /**
     * For example "/var/log/scanner/app.log" yields "/var/log/scanner", which is passed to the
     * wrapper as its logs directory.
     */
    private static String getLogsDir(String logFilePath) {
        return Paths.get(logFilePath).getParent().toString();
    }

    @Override
    public boolean isScanSucceeded() {
        // Boolean.TRUE.equals avoids unboxing a null field and returns false before any scan.
        return Boolean.TRUE.equals(this.scanSucceeded);
    }

    @Override
    public boolean isUpdateSucceeded() {
        return Boolean.TRUE.equals(this.updateSucceeded);
    }

    @Override
    public void scanDirectoryAndUpdate(LogContext logContext, SourceControlScanRequest request, File directory) {
        // Host rules must be read before persisting them and before building the config, since
        // both use this.hostRules.
        decryptHostRules(logContext, request, directory);
        // The returned handler is kept so that cleanup can restore the registry files it changed,
        // even when the scan throws.
        PrivateRegistriesHandler privateRegistriesHandler = hostRulesManager.persistHostRules(logContext, directory, request, new HashMap<>(), this.hostRules);

        File configFile = null;
        try {
            configFile = Files.createTempFile("scaConfig", ".json").toFile();
            buildConfig(logContext, request, directory, configFile);
            // run the wrapper
            SCAReport report = runWrapper(logContext, configFile);
            // A null report only comes from runWrapper's early-exit and exception paths; a report
            // that cannot be parsed gives an empty SCAReport instead.
            if (report != null) {
                this.updateSucceeded = report.isUpdateSucceeded();
            }
        } catch (IOException e) {
            logger.error("Failed to scan directory and update", e);
        } finally {
            if (configFile != null) {
                configFile.delete();
            }
            // The report file is removed after every run, whether or not the wrapper wrote to it.
            new File(scaReportFilePath).delete();
            // Logs are uploaded only when the context has a non-blank id and the request is from a
            // production agent or the self-scan flag is on.
            if (isValidCtx(logContext) && shouldSaveEventsLog(request)) {
                saveEventsLogToFile(logContext, request.getLogContext());
            }
            // Runs last so that registry files are restored and the netrc file is removed even
            // after an IOException.
            cleanup(logContext, privateRegistriesHandler);
        }
    }

    /**
     * determines the suffix of the log file name
     *
     * @return the suffix
     */
    private String determineLogFileNameSuffix() {
        // Empty for a successful scan; for example a failed command sets EXCEPTION, which turns
        // the name into "log_<token>_<ctx>-exception_<random>.wszip".
        String suffix = "";
        if (this.scanFailType == ScanFailType.EXCEPTION) {
            suffix = "-exception";
        } else if (this.scanFailType == ScanFailType.TIMEOUT) {
            suffix = "-timeout";
        }
        return suffix;
    }

    /**
     * Copies the scanner's own log file into a compressed temp file and uploads it to an S3
     * bucket. The bucket folder is chosen by scan success, and the local temp file is always
     * deleted afterwards.
     */
    private void saveEventsLogToFile(LogContext logContext, String requestToken) {
        AmazonS3Connector amazonS3Connector = new AmazonS3ConnectorImpl();
        // each plugin-request creates a .wszip log file
        File githubScannerZippedLogFile = null;

        // determine where WS Egnines logs will be uploaded to (bucket)
        String s3Directory = Boolean.TRUE.equals(scanSucceeded) ? "github-scanner-logs" : "scanner-failure";
        // Bucket name comes from configuration, while the folder inside it depends on
        // scanSucceeded.
        String bucketName = ConfigurationMgr.getString("aws.s3.bucket.name");

        //in case the scan failed, we will add additional details in the file name
        String suffix = determineLogFileNameSuffix();

        // determine if to upload a scm-scanner logs to AWS
        try {
            // create log file to save external logs
            logger.info(LogScannerUtils.formatLogMessage(logContext, "Create log file to save external logs"));
            // createTempFile appends a random part between the prefix and ".wszip", so repeated
            // uploads for the same request and context do not collide.
            githubScannerZippedLogFile = File.createTempFile("log_" + requestToken + "_" + logContext.getContextId() + suffix + "_", ".wszip");
            logger.info(LogScannerUtils.formatLogMessage(logContext, "Log file name: \'{}\'"), githubScannerZippedLogFile.getName());

            // create a string builder to hold the string we will need to update the log file
            StringBuilder stringBuilder = new StringBuilder();
            // create file with origin logs
            File githubScannerLogFile = new File(logFilePath);
            // Nothing is compressed or uploaded when the log file is missing or empty; the empty
            // temp file is still removed in the finally block.
            if (githubScannerLogFile.exists() && githubScannerLogFile.length() > 0) {

                // read all lines from the file
                Stream<String> lines = Files.lines(githubScannerLogFile.toPath(), StandardCharsets.UTF_8);
                // The stream is closed explicitly after forEach because it holds an open file
                // handle.
                if (lines != null) {
                    //state all the lines readlines from file to our string builder
                    lines.forEach(line -> {
                        stringBuilder.append(line);
                        stringBuilder.append("\n");
                    });
                    lines.close();
                }

                // Opened in append mode on the freshly created (empty) temp file, so the file ends
                // up with exactly one compressed line.
                try (PrintWriter printWriter = new PrintWriter(new FileOutputStream(githubScannerZippedLogFile, true))) {
                    // write the compressed string to the file
                    printWriter.println(ZipUtils.compressString(stringBuilder.toString()));
                } catch (FileNotFoundException e) {
                    logger.error(LogScannerUtils.formatLogMessage(logContext, "Can't find file - {}"), githubScannerZippedLogFile.getAbsolutePath());
                } catch (Exception e) {
                    logger.error(LogScannerUtils.formatLogMessage(logContext, "Error writing compress string - {}"), e.getMessage());
                }

                // upload file to S3
                logger.info(LogScannerUtils.formatLogMessage(logContext, "Uploading plugin request to S3"));
                // The upload still runs when the write above failed, because those errors are only
                // logged.
                String link = amazonS3Connector.uploadToS3Bucket(logContext, bucketName, s3Directory, githubScannerZippedLogFile, false, true);
                logger.info(LogScannerUtils.formatLogMessage(logContext, "Successfully uploaded plugin request to S3: {}"), link);
            }
        } catch (IOException e) {
            // IOException is caught before Throwable, so file-reading problems log at info while
            // any other failure, including upload errors, logs at warn.
            logger.info(LogScannerUtils.formatLogMessage(logContext, "Failed to write logs to file - {}"), e.getMessage());
        } catch (Throwable t) {
            logger.warn(LogScannerUtils.formatLogMessage(logContext, "Failed to upload logs to s3 - {}"), t.getMessage());
        } finally {
            try {
                // delete local zip file
                if (githubScannerZippedLogFile != null && githubScannerZippedLogFile.exists()) {
                    // Deletes the local .wszip in every case, whether the upload worked or not.
                    Files.deleteIfExists(githubScannerZippedLogFile.toPath());
                }
            } catch (IOException e) {
                logger.info(LogScannerUtils.formatLogMessage(logContext, "Couldn't delete file"));
            }
        }
    }

    /**
     * @param request The request sent to the scanner
     * @return true in case this is a production run of the scanner or WS running on itself (Lorlerix on Lorlerix scan)
     */
    private static boolean shouldSaveEventsLog(SourceControlScanRequest request) {
        return isProdRequest(request) || isWsOnWsScan();
    }

    private static boolean isProdRequest(SourceControlScanRequest request) {
        // True only when the request origin is one of SupportedAgents' production agents.
        return SupportedAgents.getProdAgents().contains(request.getRequestOrigin());
    }

    private static boolean isWsOnWsScan() {
        // Absent configuration defaults to "false"; parseBoolean accepts only "true", ignoring
        // case.
        String wsOnWsScan =ConfigurationMgr.getString("ws.on.ws.scan", "false");
        return Boolean.parseBoolean(wsOnWsScan);
    }

    private static boolean isValidCtx(LogContext logContext) {
        // Assumes logContext itself is non-null; only the context id is checked for blank.
        String contextId = logContext.getContextId();
        return StringUtils.isNotBlank(contextId);
    }

    /**
     * Sends the request's strict-mode value together with the base request logs through the
     * connector. Any exception is caught and logged at debug, so this call never interrupts a
     * scan.
     */
    private void logStrictMode(LogContext logContext, SourceControlScanRequest request) {
        try {
            Map<String, String> baseLogs = LogScannerUtils.getBaseLogs(request);
            baseLogs.put("STRICT_MODE", request.getStrictMode());
            wsConnector.echoLogs(logContext, request.getOrgToken(), request.getUserKey(), new AgentInfo(), baseLogs);
        } catch (Exception e) {
            logger.debug(LogScannerUtils.formatLogMessage(logContext, "failed to send strict mode: {}"), e.getMessage());
        }
    }

    /**
     * Runs the wrapper command with a timeout built from configuration and records failures as
     * phase statuses. It then parses the report even when the command failed, so a partial report
     * can still supply the update flag.
     */
    private SCAReport runWrapper(LogContext logContext, File configFile) {
        long startTime = System.currentTimeMillis();
        // The config file is created by scanDirectoryAndUpdate before this call, so this guard
        // mainly protects other callers; it reports phase status code 10 and returns null.
        if (StringUtils.isBlank(configFile.getAbsolutePath()) || !configFile.exists()) {
            logger.error(LogUtils.formatLogMessage(logContext, "Config file is not valid"));
            this.scanFailType = ScanFailType.EXCEPTION;
            long endTime = System.currentTimeMillis();
            String timeInSeconds = TimeUtils.getTimeDescription(startTime, endTime);
            publishResultsMsg.addPhaseStatus("Config file is not valid", timeInSeconds, 10, ScmPhase.SCA_SCAN);

            return null;
        }

        try {
            // run wrapper
            int psbTimeout = ConfigurationMgr.getInt("buildTool.timeoutMin", PSB_DEFAULT_TIMEOUT_MIN, true, logContext, "PSB timeout");
            int scanTimeout = ConfigurationMgr.getInt("scm.scanner.wss.scan.timeout", DEFAULT_SCAN_TIMEOUT_MINUTES, true, logContext, "scan engine timeout");
            final Command cmd = new Command(".", "sca-wrapper", "scan", "--config", configFile.getAbsolutePath());
            // The app-token variable is taken from a system property; defaultString turns an unset
            // property into an empty string, because Map.of does not allow null values.
            cmd.setCustomEnvironmentVariables(Map.of("MEND_SCA_APP_TOKEN", StringUtils.defaultString(System.getProperty("GITHUB_COM_TOKEN"))));
            // The two stage budgets plus a 10-minute margin, multiplied by 60 to convert minutes
            // to seconds; with the defaults, (120 + 120 + 10) * 60 = 15000.
            cmd.setTimeout((psbTimeout + scanTimeout + 10) * 60L);
            this.scanSucceeded = cmd.execute();

            // On failure both the standard output and the error output are logged, and the
            // command's own exit status is reported as the phase status code.
            if (!this.scanSucceeded) {
                logger.warn(LogUtils.formatLogMessage(logContext, String.join("\n", cmd.getOutputLines())));
                logger.warn(LogUtils.formatLogMessage(logContext, String.join("\n", cmd.getErrorOutputLines())));
                this.scanFailType = ScanFailType.EXCEPTION;
                long endTime = System.currentTimeMillis();
                String timeInSeconds = TimeUtils.getTimeDescription(startTime, endTime);
                publishResultsMsg.addPhaseStatus(cmd.getErrorOutputLines().toString(), timeInSeconds, cmd.getExitStatus(), ScmPhase.SCANNING);

            } else {
                logger.info(LogUtils.formatLogMessage(logContext, "SCA scan completed successfully"));
            }

            // read the report
            return handleSCARunReport(logContext);
        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            String timeInSeconds = TimeUtils.getTimeDescription(startTime, endTime);
            this.scanFailType = ScanFailType.EXCEPTION;
            // Exceptions from configuration or command execution are reported with status 1 and
            // return null, so updateSucceeded is left as it was.
            publishResultsMsg.addPhaseStatus(e.getMessage(), timeInSeconds, 1, ScmPhase.SCANNING);
            logger.debug(LogScannerUtils.formatLogMessage(logContext, "running sca scan failed with exception: {}"), e.getMessage());
            return null;
        }

    }

    private SCAReport handleSCARunReport(LogContext logContext) {
        final ObjectMapper objectMapper = new ObjectMapper();

        try {
            // If the wrapper did not write the report, the pre-created file is empty and Jackson
            // throws, which leads to the fallback below.
            return objectMapper.readValue(new File(this.scaReportFilePath), SCAReport.class);
        } catch (IOException e) {
            logger.error(LogScannerUtils.formatLogMessage(logContext, "Failed parsing SCA scan stats: {}"), e.getMessage());
            // An empty report is returned rather than null, so the caller always assigns
            // updateSucceeded from it after a completed run.
            return new SCAReport();
        }
    }

    /**
     * Builds an alternative detection-format config from the same request data and writes it as
     * JSON, leaving out null fields. Write errors are logged at debug and not thrown.
     */
    public void buildDetectionConfig(LogContext logContext, SourceControlScanRequest request, File scanDir, File configFile) {
        ScannerInfo scannerInfo = new ScmScannerInfo();
        DetectionConfig config = new DetectionConfig();
        config.setCallerType(SCM);
        // Falls back to the agent type when the request has no origin, which includes an empty
        // origin string.
        config.setCallerName(StringUtils.isEmpty(request.getRequestOrigin()) ? scannerInfo.getAgentType() : request.getRequestOrigin());
        config.setCallerVersion(scannerInfo.getScannerVersion());
        config.setScanContext(request.getLogContext());
        config.setAuthentication(getAuthenticationProperties(request));
        config.setCallerProperties(getCallerProperties(logContext, request, scanDir));
        config.setDetectionProperties(getDetectionProperties(request));

        try {
            final ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            final ObjectWriter objectWriter = objectMapper.writer();
            objectWriter.writeValue(configFile, config);
        } catch (IOException e) {
            logger.debug("Failed to write detection config file: {} - {}", configFile, e.getMessage());
        }
    }

    private Map<String, Object> getAuthenticationProperties(SourceControlScanRequest request) {
        Map<String, Object> authProps = new HashMap<>();
        // Holds both the service credentials and the main-org user credentials; null values are
        // dropped when the config is serialized with NON_NULL.
        authProps.put("url", this.wssUrl);
        authProps.put("apiKey", request.getOrgToken());
        authProps.put("email", request.getUserServiceEmail());
        authProps.put("userKey", request.getUserServiceKey());

        authProps.put("mainOrgUserEmail", request.getMainOrgUserEmail());
        authProps.put("mainOrgUserKey", request.getMainOrgUserKey());
        return authProps;
    }

    private Map<String, Object> getCallerProperties(LogContext logContext, SourceControlScanRequest request, File scanDir) {
        // Starts from every serializable request property; the entries put below are added later
        // and so replace any request keys with the same name.
        Map<String, Object> requestMap = new ObjectMapper().convertValue(request, Map.class);
        Map<String, Object> callerProps = new HashMap<>(requestMap);

        ScaIntegrationConfig scmProps = new ScaIntegrationConfig();
        scmProps.initProperties(request);
        // Integration properties overlay the raw request fields before the fixed caller keys are
        // set.
        callerProps.putAll(scmProps.getProperties());

        callerProps.put("scanDir", scanDir.getAbsolutePath());
        callerProps.put("globalCustomizationDir", System.getProperty("globalCustomizationDir", ""));
        // defaultString turns a null log level (every level disabled) into an empty string.
        callerProps.put("logLevel", StringUtils.defaultString(getLogLevel()));
        callerProps.put("logsDir", logsDirPath);
        callerProps.put("printEngineLogs", printEngineLogs());
        callerProps.put("reportPath", getReportPath());
        callerProps.put("scmCtx", logContext.getContextId());
        callerProps.put("hostRules", hostRules);
        callerProps.put("dependencyManagerFiles", decryptDepManagerFiles(logContext, request));
        callerProps.put("timeouts", getTimeouts(logContext));
        callerProps.put("extraProperties", GitScannerImpl.getExtraProperties(request));
        return callerProps;
    }

    private Map<String, Object> getDetectionProperties(SourceControlScanRequest request) {
        Map<String, Object> scaProps = new HashMap<>(GitScannerImpl.getScaConfigMap(request));
        return scaProps;
    }

    /**
     * Writes the main wrapper config that runWrapper passes through --config. It bundles logging,
     * binary location, report path, auth, scan and integration settings, and the raw request.
     * Although it declares IOException, write failures are caught and only logged at debug.
     */
    public void buildConfig(LogContext logContext, SourceControlScanRequest request, File scanDir, File configFile)
            throws IOException {
        final ScaWrapperConfig config = new ScaWrapperConfig();
        config.setLogLevel(getLogLevel());
        // The binary directory comes from an environment variable; if it is unset the value is
        // null and the field is left out of the JSON.
        config.setBinDir(System.getenv(MEND_SCA_BIN_DIR));
        config.setReportPath(getReportPath());
        config.setAuth(getAuthConfig(request));
        config.setLogsDir(logsDirPath);
        config.setContext(logContext.getContextId());
        config.setScanContext(request.getLogContext());
        config.setIntegrationType(SCM);
        config.setScanConfig(getScanConfig(logContext, request, scanDir));
        config.setIntegrationConfig(getIntegrationConfig(request));
        config.setScanRequest(request);

        try {
            final ObjectMapper objectMapper = new ObjectMapper();
            // NON_NULL keeps unset optional fields out of the file, so the wrapper sees them as
            // absent rather than as null.
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            final ObjectWriter objectWriter = objectMapper.writer();
            objectWriter.writeValue(configFile, config);
        } catch (IOException e) {
            logger.debug("Failed to write file {}", configFile);
        }
    }

    private ScaIntegrationConfig getIntegrationConfig(SourceControlScanRequest request) {
        // The request is given both to the constructor and to initProperties; extra properties are
        // added afterwards.
        ScaIntegrationConfig integrationConfig = new ScaIntegrationConfig(request);
        integrationConfig.initProperties(request);
        integrationConfig.setExtraProperties(GitScannerImpl.getExtraProperties(request));
        return integrationConfig;
    }

    /**
     * Checks levels from most to least verbose and returns the first one enabled, so a logger at
     * debug yields "debug". It returns null only when even error logging is off.
     */
    private String getLogLevel() {
        if (logger.isTraceEnabled()) {
            return TRACE;
        }
        if (logger.isDebugEnabled()) {
            return DEBUG;
        }
        if (logger.isInfoEnabled()) {
            return INFO;
        }
        if (logger.isWarnEnabled()) {
            return WARN;
        }
        if (logger.isErrorEnabled()) {
            return ERROR;
        }
        return null;
    }

    private String getReportPath() {
        return scaReportFilePath;
    }

    private ScaAuthConfig getAuthConfig(SourceControlScanRequest request) {
        ScaAuthConfig scaAuthConfig = new ScaAuthConfig();
        scaAuthConfig.setEmail(request.getUserServiceEmail());
        scaAuthConfig.setUserKey(request.getUserServiceKey());
        scaAuthConfig.setUrl(this.wssUrl);
        return scaAuthConfig;
    }

    private ScaScanConfig getScanConfig(LogContext logContext, SourceControlScanRequest request, File directory) {
        ScaScanConfig scaScanConfig = new ScaScanConfig();
        scaScanConfig.setDir(directory);
        // Uses the same system property as getCallerProperties, with an empty string when it is
        // unset.
        scaScanConfig.setGlobalRepoDir(System.getProperty("globalCustomizationDir", ""));
        scaScanConfig.setVersioning(request.getVersioning());
        scaScanConfig.setProperties(getProperties(request));
        scaScanConfig.setHostRules(this.hostRules);
        // Dependency-manager files are decrypted and validated again on each config build rather
        // than cached.
        scaScanConfig.setDependencyManagerFiles(decryptDepManagerFiles(logContext, request));
        scaScanConfig.setTimeouts(getTimeouts(logContext));
        scaScanConfig.setPrintEngineLogs(printEngineLogs());
        return scaScanConfig;
    }

    private boolean printEngineLogs() {
        // "external.print.logs" takes priority when defined; otherwise "external.log.in.console"
        // is used, and an absent or non-"true" value gives false.
        return Boolean.parseBoolean(ConfigurationMgr.isDefined("external.print.logs") ? ConfigurationMgr.getString("external.print.logs") : ConfigurationMgr.getString("external.log.in.console"));
    }

    private Map<String, String> getProperties(SourceControlScanRequest request) {
        Map<String, String> properties = GitScannerImpl.getScaConfigMap(request);
        // These two entries are put after the SCA config map is loaded, so they override any
        // same-named keys from it.
        properties.put("projectToken", request.getProjectToken());
        properties.put("apiKey", request.getOrgToken());
        return properties;
    }

    /**
     * Combines the per-command limits (seconds) and the per-engine limits (minutes) into one
     * object that both config formats embed.
     */
    private ScaTimeoutsConfig getTimeouts(LogContext logContext) {
        ScaTimeoutsConfig scaTimeoutsConfig = new ScaTimeoutsConfig();
        scaTimeoutsConfig.setCommands(getCmdTimeouts(logContext));
        scaTimeoutsConfig.setEngines(getEngineTimeouts(logContext));
        return scaTimeoutsConfig;
    }

    private ScaTimeoutsConfig.Engines getEngineTimeouts(LogContext logContext) {
        ScaTimeoutsConfig.Engines engines = new ScaTimeoutsConfig.Engines();
        engines.setUnifiedAgent(getUaEngineTimeout(logContext));
        engines.setCli(getCliEngineTimeout(logContext));
        engines.setPsb(getPsbEngineTimeout(logContext));
        engines.setReachability(getReachabilityEngineTimeout(logContext));
        return engines;
    }

    /**
     * Reads the same key and default as the scan timeout in runWrapper, 120 minutes when unset.
     */
    private int getWssTimeout(LogContext logContext) {
        return ConfigurationMgr.getInt("scm.scanner.wss.scan.timeout", DEFAULT_SCAN_TIMEOUT_MINUTES, true, logContext, "LorleRix scan timeout");
    }

    private ScaTimeoutsConfig.Commands getCmdTimeouts(LogContext logContext) {
        ScaTimeoutsConfig.Commands commands = new ScaTimeoutsConfig.Commands();
        commands.setPsb(getPsbCmdTimeout(logContext));
        commands.setUnifiedAgent(getUaCmdTimeout(logContext));
        commands.setCli(getCliCmdTimeout(logContext));
        commands.setReachability(getReachabilityCmdTimeout(logContext));
        return commands;
    }

    private int getUaEngineTimeout(LogContext logContext) {
        return ConfigurationMgr.getInt("mend.ua.engine.timeout.mins", UA_ENGINE_DEFAULT_TIMEOUT_MINUTES, true, logContext, "mend.ua.engine.timeout.mins");
    }

    private int getPsbEngineTimeout(LogContext logContext) {
        // Shares its key and default with the PSB budget used for the overall command timeout in
        // runWrapper.
        return ConfigurationMgr.getInt("buildTool.timeoutMin", PSB_DEFAULT_TIMEOUT_MIN, true, logContext, "buildTool.timeoutMin");
    }

    private int getCliEngineTimeout(LogContext logContext) {
        return ConfigurationMgr.getInt("mend.cli.engine.timeout.mins", CLI_ENGINE_DEFAULT_TIMEOUT_MINUTES, true, logContext, "mend.cli.engine.timeout.mins");
    }

    private int getReachabilityEngineTimeout(LogContext logContext) {
        return ConfigurationMgr.getInt("mend.reachability.engine.timeout.mins", REACHABILITY_ENGINE_DEFAULT_TIMEOUT_MINUTES, true, logContext, "mend.reachability.engine.timeout.mins");
    }

    private int getUaCmdTimeout(LogContext logContext) {
        return ConfigurationMgr.getInt("mend.ua.command.timeout", UA_COMMAND_DEFAULT_TIMEOUT, true, logContext, "mend.ua.command.timeout");
    }

    private int getPsbCmdTimeout(LogContext logContext) {
        return ConfigurationMgr.getInt("mend.psb.command.timeout", PSB_COMMAND_DEFAULT_TIMEOUT, true, logContext, "mend.psb.command.timeout");
    }

    private int getCliCmdTimeout(LogContext logContext) {
        return ConfigurationMgr.getInt("mend.cli.command.timeout", CLI_COMMAND_DEFAULT_TIMEOUT, true, logContext, "mend.cli.command.timeout");
    }

    private int getReachabilityCmdTimeout(LogContext logContext) {
        return ConfigurationMgr.getInt("mend.reachability.command.timeout", REACHABILITY_COMMAND_DEFAULT_TIMEOUT, true, logContext, "mend.reachability.command.timeout");
    }

    private List<DependencyManagerSettingsFile> decryptDepManagerFiles(LogContext logContext, SourceControlScanRequest request) {
        // Delegates decryption and validation to the host-rules manager; the result goes directly
        // into the config.
        return hostRulesManager.decryptAndValidateDependencyManagerFiles(logContext, request);
    }

    private void decryptHostRules(LogContext logContext, SourceControlScanRequest request, File directory) {
        // The directory is passed along with the request, so the rules read may depend on the
        // checked-out contents.
        this.hostRules = hostRulesManager.readHostRules(logContext, request, directory);
    }

    /**
     * Only EXCEPTION is assigned in this class; either value changes the uploaded log file name.
     */
    private enum ScanFailType {
        TIMEOUT, EXCEPTION
    }

    /**
     * This method will restore the private registries files and delete the netrc file
     *
     * @param logContext - the log context
     * @param privateRegistriesHandler - the private registries handler
     */
    private void cleanup(LogContext logContext, PrivateRegistriesHandler privateRegistriesHandler) {
        // restore the private registries files
        try {
            // Restore failures are logged but not rethrown, so the netrc deletion below still
            // runs.
            privateRegistriesHandler.restorePrivateRegistriesFiles(logContext);
        } catch (Exception e) {
            String customMessage =
                    this.getClass().getName() + " - restorePrivateRegistriesFiles - error while handling private registries";
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, customMessage));
        }

        // delete the netrc file (in case it exists)
        CleanerUtils.deleteNetrcFile(logContext);
    }
}
