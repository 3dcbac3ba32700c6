/*
 * Builds the SAST CLI argument list from the scan request and a checked timeout choice, runs it
 * through SastClocScanner's command helper, then reads back the JSON file the CLI writes into the
 * working directory. scanDirectoryAndUpdate drives the whole path: it reads scm.sast.timeout,
 * checks the repository timeouts against it, asks the backend whether the organization's
 * entitlements report SAST, and then either records a SCANNING phase status or fills and queues
 * the result message. getTimeoutConfiguration is package-visible and static, so it can be called
 * without a connector.
 */
package com.valsanor.github.scanner.service;

import com.google.gson.Gson;
import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.github.scanner.connector.ws.service.WsConnector;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.configuration.SastTimeoutConfiguration;
import com.valsanor.github.scanner.model.queue.Constants;
import com.valsanor.github.scanner.model.queue.PublishResultsMsg;
import com.valsanor.github.scanner.model.queue.ScanType;
import com.valsanor.github.scanner.model.queue.ScmPhase;
import com.valsanor.github.scanner.model.sast.RepoTimeouts;
import com.valsanor.github.scanner.model.sast.SastResults;
import com.valsanor.github.scanner.model.sast.SastScanConfig;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.TimeUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.utils.command.Command;

/**
 * Runs the SAST CLI over a cloned repository (the `mend code` command of SastClocScanner, without
 * the CLOC flags) and publishes the scan id and results URL it reports to the SAST results queue.
 * A failed or timed-out run is recorded as a SCANNING phase status. Flags are instance state.
 */
public class SastScanner implements Scanner {

    private static final Logger logger = LoggerFactory.getLogger(SastScanner.class);
    public static final String SAST_RESULT_JSON = "mend-sast-results.json";
    public static final String OUTPUT_FILE = "--output-file";
    public static final String TIMEOUT_CONFIGURATION = "timeoutConfiguration";

    private final WsConnector wsConnector;
    private final String wssUrl;
    /**
     * Taken from getInstance rather than built here, so the phase statuses and result fields this
     * scanner writes go onto the object getInstance returns.
     */
    private final PublishResultsMsg publishResultsMsg = PublishResultsMsg.getInstance();

    // scan output flags
    private boolean scanSucceeded = false;
    /**
     * Both flags start false; scanSucceeded is set only after the result file parses and
     * updateSucceeded only after addMessageToQueue returns, so a failed run or unreadable result
     * leaves both false.
     */
    private boolean updateSucceeded = false;

    public SastScanner(WsConnector wsConnector, String wssUrl) {
        this.wsConnector = wsConnector;
        this.wssUrl = wssUrl;
    }

    @Override
    public boolean isScanSucceeded() {
        return scanSucceeded;
    }

    @Override
    public boolean isUpdateSucceeded() {
        return updateSucceeded;
    }

    @Override
    public void scanDirectoryAndUpdate(LogContext logContext, SourceControlScanRequest request, File directory) {
        long startTime = System.currentTimeMillis();
        String workingDirPath = directory.getAbsolutePath();
        // The CLI is told to write here through --output-file, and parseSastResultsJson reads the
        // same path back, e.g. /tmp/repo/mend-sast-results.json.
        String resultPath = Paths.get(workingDirPath, SAST_RESULT_JSON).toString();
        // Falls back to 240 when unset; the value is in minutes and serves both as the whole-scan
        // limit and as the ceiling the repository timeouts are checked against.
        int envTimeout = ConfigurationMgr.getInt("scm.sast.timeout", 240, true, logContext, "scm.sast.timeout");
        SastTimeoutConfiguration timeoutConfiguration = getTimeoutConfiguration(request.getSastScanConfig().getTimeouts(), envTimeout);
        // A misconfigured repository setting does not stop the scan: it still runs, and
        // addScanParameters treats it like EnvDerived and uses envTimeout.
        if (timeoutConfiguration.getType() == SastTimeoutConfiguration.Type.Misconfigured) {
            logger.warn(LogUtils.formatLogMessage(logContext, "SAST repository timeouts ignored: {}"), timeoutConfiguration.getErrorMessage());
        }

        logger.info(LogScannerUtils.formatLogMessage(logContext, "Starting SAST scan"));
        // Looked up on every scan; the result is passed as isUnified to both command helpers, so
        // the argument list and the execution both depend on it.
        boolean isUnified = this.wsConnector.getOrganizationEntitlements(logContext, request.getDomainName(), request.getOrgToken()).hasSAST();
        List<String> parameters = SastClocScanner.getCodeParameters(workingDirPath, request, isUnified);
        addScanParameters(parameters, request, timeoutConfiguration, envTimeout, resultPath);
        Command command = SastClocScanner.executeCodeCommand(logContext, wsConnector, wssUrl, workingDirPath, parameters, request, isUnified, "SAST scan");
        // Taken before the outcome is known and used only by the two failure branches; it spans
        // the entitlement lookup and argument building as well as the CLI run.
        String duration = TimeUtils.getTimeDescription(startTime, System.currentTimeMillis());

        // A process error, a timeout included, or any non-zero exit ends here with a SCANNING
        // phase status and no result parsing; exit 0 with no process error falls through.
        if (command.isErrorInProcess() || command.getExitStatus() != 0) {
            // A timeout reports the scm.sast.timeout minutes, e.g. "SAST scan timed out after 240
            // minutes"; other failures report the stderr lines joined by "|".
            String message = command.isTimeOutErrorInProcess() ? String.format("SAST scan timed out after %d minutes", envTimeout)
                    : String.join("|", command.getErrorOutputLines());
            logger.warn(LogUtils.formatLogMessage(logContext, "SAST scan failed with exit code: {}, std output: {}, err output: {}"), command.getExitStatus(),
                String.join("|", command.getOutputLines()), message);
            publishResultsMsg.addPhaseStatus(message, duration, command.getExitStatus(), ScmPhase.SCANNING);
            return;
        }
        Optional<SastResults> sastResults = parseSastResultsJson(logContext, resultPath);
        // Covers a missing, unreadable or empty file; the exit status recorded here is always 0,
        // since every non-zero exit returned above.
        if (sastResults.isEmpty()) {
            publishResultsMsg.addPhaseStatus("SAST scan results could not be read", duration, command.getExitStatus(), ScmPhase.SCANNING);
            return;
        }
        logger.info(LogUtils.formatLogMessage(logContext, "SAST scan run successfully, scan id: {}, results: {}"), sastResults.get().getSastScanId(),
            sastResults.get().getSastResultsUrl());
        // Set before publishing, so a queue failure still leaves the scan itself marked as
        // succeeded.
        this.scanSucceeded = true;
        publishResults(logContext, request, sastResults.get(), timeoutConfiguration);
    }

    /**
     * The scan options: the request's feature flags, snippet size, secrets scan and preferred
     * engine, the scan config's template and default exclusions, the timeouts (the repository's
     * when they are usable, else scm.sast.timeout for the whole scan) and the result file.
     */
    private static void addScanParameters(List<String> parameters, SourceControlScanRequest request, SastTimeoutConfiguration timeoutConfiguration,
                                          int envTimeout, String resultPath) {
        SastScanConfig sastScanConfig = request.getSastScanConfig();
        // Sent as one comma-joined value, e.g. [a, b] becomes the two arguments --feature-flags
        // and a,b.
        if (ObjectUtils.isNotEmpty(request.getSastFeatureFlags())) {
            parameters.add("--feature-flags");
            parameters.add(String.join(",", request.getSastFeatureFlags()));
        }
        // A null or non-positive size is left out; 40 becomes --snippet-size=40.
        if (request.getSnippetSize() != null && request.getSnippetSize() > 0) {
            parameters.add(String.format("%s=%d", "--snippet-size", request.getSnippetSize()));
        }
        // Always passed, as --secrets=true or --secrets=false.
        parameters.add(String.format("%s=%b", "--secrets", request.isEnableSecretsScan()));
        if (StringUtils.isNotEmpty(request.getPreferredScanEngine())) {
            parameters.add("--preferred-engine");
            parameters.add(request.getPreferredScanEngine());
        }
        if (StringUtils.isNotEmpty(sastScanConfig.getTemplate())) {
            parameters.add("--template");
            parameters.add(sastScanConfig.getTemplate());
        }
        if (sastScanConfig.isNoDefaultExclusions()) {
            parameters.add("--no-default-exclusions");
        }

        // timeouts, in minutes
        if (timeoutConfiguration.getType() == SastTimeoutConfiguration.Type.RepoSpecified) {
            // RepoSpecified means getTimeoutConfiguration accepted these; any still null are
            // skipped by addTimeout, so only perFile=5 yields just --file-timeout=5 and no
            // --scan-timeout.
            RepoTimeouts timeouts = sastScanConfig.getTimeouts();
            addTimeout(parameters, "--scan-timeout", timeouts.getPerScan());
            addTimeout(parameters, "--language-timeout", timeouts.getPerLanguage());
            addTimeout(parameters, "--file-timeout", timeouts.getPerFile());
        } else {
            // EnvDerived and Misconfigured both cap the whole scan with envTimeout, e.g.
            // --scan-timeout=240.
            addTimeout(parameters, "--scan-timeout", envTimeout);
        }

        parameters.add(SastClocScanner.NON_INTERACTIVE_TRUE);
        // The output file option comes last and points at the path parseSastResultsJson reads.
        parameters.add(OUTPUT_FILE);
        parameters.add(resultPath);
    }

    private static void addTimeout(List<String> parameters, String option, Integer minutes) {
        if (minutes != null) {
            parameters.add(String.format("%s=%d", option, minutes));
        }
    }

    /**
     * Repository timeouts are used when at least one is set and they fit together: each is
     * positive, perFile <= perLanguage <= perScan, and perScan is within scm.sast.timeout, after
     * which the CLI is stopped. None set means the limit comes from scm.sast.timeout.
     */
    static SastTimeoutConfiguration getTimeoutConfiguration(RepoTimeouts timeouts, int envTimeout) {
        // With no object, or all three levels null, there is nothing to check.
        if (timeouts == null || (timeouts.getPerScan() == null && timeouts.getPerLanguage() == null && timeouts.getPerFile() == null)) {
            return SastTimeoutConfiguration.builder().type(SastTimeoutConfiguration.Type.EnvDerived).build();
        }
        String errorMessage = null;
        // Checked in ascending order with envTimeout last, so envTimeout caps perScan, or the
        // largest set level when perScan is null.
        Integer[] limits = {timeouts.getPerFile(), timeouts.getPerLanguage(), timeouts.getPerScan(), envTimeout};
        Integer previous = null;
        for (Integer limit : limits) {
            // Unset levels are skipped and the comparison moves to the next set one: perFile=10,
            // perLanguage unset, perScan=60, envTimeout=240 checks 10 <= 60 <= 240 and passes.
            if (limit == null) {
                continue;
            }
            // envTimeout is checked too, so a non-positive scm.sast.timeout marks any set
            // repository timeouts misconfigured; a later error overwrites an earlier one, and a
            // non-positive value still becomes previous.
            if (limit <= 0) {
                errorMessage = String.format("timeouts must be positive: %s", timeouts);
            } else if (previous != null && previous > limit) {
                errorMessage = String.format("timeouts must grow from file to language to scan, within %d minutes: %s", envTimeout, timeouts);
            }
            previous = limit;
        }
        if (errorMessage != null) {
            return SastTimeoutConfiguration.builder().type(SastTimeoutConfiguration.Type.Misconfigured).errorMessage(errorMessage).build();
        }
        return SastTimeoutConfiguration.builder().type(SastTimeoutConfiguration.Type.RepoSpecified).build();
    }

    /**
     * An empty file gives no result; malformed JSON propagates from Gson to the caller.
     */
    private Optional<SastResults> parseSastResultsJson(LogContext logContext, String resultPath) {
        try {
            // Uses the platform default charset; a missing file throws IOException, which is
            // logged below.
            String resultJson = FileUtils.readFileToString(new File(resultPath), Charset.defaultCharset());
            // Gson returns null for empty content, which ofNullable turns into an empty result.
            return Optional.ofNullable(new Gson().fromJson(resultJson, SastResults.class));
        } catch (IOException e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, "Could not parse SAST result json: {} "), resultPath);
        }
        return Optional.empty();
    }

    /**
     * Sends the shared result message, with the scan's id, URL, base branch, the CLI's phase
     * messages and the timeout configuration in its extra data, to the SAST results queue.
     */
    private void publishResults(LogContext logContext, SourceControlScanRequest request, SastResults sastResults, SastTimeoutConfiguration timeoutConfiguration) {
        publishResultsMsg.setScanType(ScanType.SAST);
        publishResultsMsg.setBaseBranch(request.getBaseBranch());
        publishResultsMsg.setSastResultsUrl(sastResults.getSastResultsUrl());
        publishResultsMsg.setSastScanId(sastResults.getSastScanId());
        // Each phase the CLI reported is keyed by its value() string, with only its message
        // copied; a null map adds nothing.
        MapUtils.emptyIfNull(sastResults.getExtraData()).forEach((phase, status) -> publishResultsMsg.getExtraData().put(phase.value(), status.getMessage()));
        // Records which path was taken, e.g. the type name RepoSpecified under
        // timeoutConfiguration.
        publishResultsMsg.getExtraData().put(TIMEOUT_CONFIGURATION, timeoutConfiguration.getType().toString());
        // The whole message object from getInstance is serialized, with any phase statuses and
        // extra data already on it.
        wsConnector.addMessageToQueue(logContext, Constants.SAST_SUCCESS_QUEUE, new Gson().toJson(publishResultsMsg));
        logger.info(LogUtils.formatLogMessage(logContext, "SAST scan results published to {}"), Constants.SAST_SUCCESS_QUEUE);
        this.updateSucceeded = true;
    }
}
