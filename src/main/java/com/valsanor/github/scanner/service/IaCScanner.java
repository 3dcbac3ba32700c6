/*
 * Runs a Checkov infrastructure-as-code scan over a checked-out repository and pushes the JSON
 * result file to a dedicated branch. scanDirectoryAndUpdate picks the framework, and scanDirectory
 * first checks Checkov with a version call, then runs it and writes its standard output to a file.
 * Only when that worked does pushResultsToSeparateBranch try one or two push methods through the
 * ConnectorManager. The outcome is kept in two instance flags that the Scanner getters return.
 */
package com.valsanor.github.scanner.service;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.PushMethod;
import com.valsanor.github.scanner.manager.ConnectorManager;
import com.valsanor.github.scanner.model.CheckovFrameworkType;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.SupportedAgents;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.utils.command.Command;

public class IaCScanner implements Scanner {

    private static final Logger logger = LoggerFactory.getLogger(IaCScanner.class);
    private static final String CHECKOV_COMMAND = "checkov";
    private static final String IAC_COMMIT_MESSAGE = "Added IaC scan results file";
    /**
     * Set by scanDirectory: true only when Checkov produced output and that output was saved to
     * the result file.
     */
    private boolean scanSucceeded;
    /**
     * Written only by the push step, so it is untouched when the scan fails or no framework
     * applies; it is false on a fresh instance in those cases.
     */
    private boolean updateSucceeded;
    private ConnectorManager connectorManger;

    public IaCScanner(ConnectorManager connectorManger) {
        this.connectorManger = connectorManger;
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

        String repoDir = directory.getAbsolutePath();
        // The result file lives inside the repository directory, and it is this file that is later
        // pushed to the results branch.
        String outputFilePath = repoDir + File.separator + "IaC_scan_output.json";
        String frameworkType;

        // A framework name that CheckovFrameworkType recognises wins, and the request's own text
        // is passed to Checkov trimmed and lowercased. Otherwise the enable flag falls back to
        // terraform. With neither, the method returns without touching either flag.
        CheckovFrameworkType requestedFramework = CheckovFrameworkType.getType(request.getIaCFramework());
        if (requestedFramework != null) {
            frameworkType = request.getIaCFramework().trim().toLowerCase();
        } else if (request.isEnableIaC()) {
            frameworkType = CheckovFrameworkType.TERRAFORM.name().toLowerCase();
        } else {
            return;
        }

        scanDirectory(logContext, repoDir, outputFilePath, frameworkType);
        // Pushing is skipped when the scan failed, which leaves updateSucceeded at its previous
        // value.
        if (scanSucceeded) {
            pushResultsToSeparateBranch(logContext, request, repoDir, outputFilePath);
        }
    }

    private void scanDirectory(LogContext logContext, String repoDir, String outputFilePath, String framework) {
        if (!isCheckovInstalled(logContext, repoDir)) {
            scanSucceeded = false;
            return;
        }
        // Scans the whole repository for one framework with JSON output and allows external
        // modules to be downloaded; the repository is also the working directory.
        Command cmd = new Command(repoDir, CHECKOV_COMMAND, "-d",
                repoDir, "--framework", framework, "-o", "json", "--download-external-modules", "true");
        cmd.execute();
        //  If cmd fails just log warning and continue
        if (CollectionUtils.isNotEmpty(cmd.getErrorOutputLines())) {
            logger.warn(LogScannerUtils.formatLogMessage(logContext,  "Failed to run Checkov:"));
            cmd.getErrorOutputLines().forEach(s -> logger.warn(LogScannerUtils.formatLogMessage(logContext, s)));
        }
        // Success is judged by standard output: error lines alone only produce warnings, while
        // empty stdout marks the scan failed.
        if (CollectionUtils.isEmpty(cmd.getOutputLines())) {
            scanSucceeded = false;
            return;
        }
        try {
            // A write error is logged at debug level and counts as a failed scan, so nothing is
            // pushed.
            Files.write(Paths.get(outputFilePath), cmd.getOutputLines(), Charset.defaultCharset());
        } catch (Exception ex) {
            logger.debug(LogScannerUtils.formatLogMessage(logContext,  "Failed to save Checkov results as file"));
            scanSucceeded = false;
            return;
        }
        scanSucceeded = true;
    }

    private void pushResultsToSeparateBranch(LogContext logContext, SourceControlScanRequest request, String repoDir, String outputFilePath) {
        // One branch per hook and commit. For example, hook "ci" and commit "abc123" give
        // ws-iac-scan-results/ci/abc123.
        String branchName = "ws-iac-scan-results/" + request.getHookName() + "/" + request.getCommitId();
        boolean pushFileUsingApi = SupportedAgents.BOLT_4_GITHUB_SCANNER.value().equalsIgnoreCase(request.getRequestOrigin()) ||
                                   SupportedAgents.BOLT_4_OP_GITHUB_SCANNER.value().equalsIgnoreCase(request.getRequestOrigin());

        List<PushMethod> attempts = new ArrayList<>();
        if (pushFileUsingApi) {
            attempts.add(PushMethod.API);
        }

        String gitUrl = request.getCloneUrl();
        // A missing URL becomes the empty string so the '@' check below cannot fail; an empty URL
        // never selects the git shell by itself.
        if (gitUrl == null || gitUrl.isBlank()) {
            logger.warn(LogScannerUtils.formatLogMessage(logContext, "Clone URL is missing in SourceControlScanRequest"));
            gitUrl = "";
        }

        // second: git shell when pushing via API and the git connector is enabled or the URL contains '@', otherwise JGit
        if (pushFileUsingApi && (Boolean.parseBoolean(ConfigurationMgr.getString("ws.git.connector")) || gitUrl.contains("@"))) {
            attempts.add(PushMethod.GIT_SHELL);
        } else {
            attempts.add(PushMethod.JGIT);
        }

        boolean success = false;
        PushMethod successfulMethod = null;

        logger.debug(LogScannerUtils.formatLogMessage(logContext, "Attempting to push IaC results. Methods in order: {}"), attempts);

        // Methods are tried in list order, and the loop stops at the first success. A non-BOLT
        // origin gives [JGIT]. A BOLT origin with the connector flag off and no '@' in the URL
        // gives [API, JGIT]. A BOLT origin with the flag on gives [API, GIT_SHELL].
        for (int i = 0; i < attempts.size(); i++) {
            PushMethod method = attempts.get(i);
            // Every attempt asks the connector to create the branch.
            boolean createBranch = true;

            logger.debug(LogScannerUtils.formatLogMessage(logContext, "Push attempt {} using method {} (createBranch={})"), i + 1, method, createBranch);

            success = connectorManger.pushFileToBranch(logContext, request, repoDir, createBranch, branchName, outputFilePath, IAC_COMMIT_MESSAGE, method);

            if (success) {
                successfulMethod = method;
                break;
            }

            logger.warn(LogScannerUtils.formatLogMessage(logContext, "Push attempt {} with method {} failed."), i + 1, method);
        }

        if (success) {
            logger.debug(LogScannerUtils.formatLogMessage(logContext,"Successfully pushed IaC results using method {}"), successfulMethod);
        } else {
            logger.error(LogScannerUtils.formatLogMessage(logContext,"All push attempts failed. Methods tried: {}"), attempts);
        }

        updateSucceeded = success;
    }

    /**
     * Package-private check that returns true when `checkov -v` prints at least one stdout line,
     * which is logged as the version; empty output or any exception gives false.
     */
    boolean isCheckovInstalled(LogContext logContext, String rootDirectory) {
        try {
            Command cmd = new Command(rootDirectory, CHECKOV_COMMAND, "-v");
            cmd.execute();
            List<String> lines = cmd.getOutputLines();
            if (CollectionUtils.isEmpty(lines)) {
                logger.debug(LogScannerUtils.formatLogMessage(logContext, "Failed to get Checkov version"));
                return false;
            }
            String version = lines.get(0);
            logger.debug(LogScannerUtils.formatLogMessage(logContext, "Using Checkov version {}"), version);
            return true;
        } catch (Exception ex) {
            logger.debug(LogScannerUtils.formatLogMessage(logContext, "Failed to get Checkov version: {}"), ex.getMessage());
            return false;
        }
    }
}
