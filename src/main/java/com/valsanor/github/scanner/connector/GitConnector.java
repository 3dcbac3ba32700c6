package com.valsanor.github.scanner.connector;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.model.SourceControlScanRequest;

import java.io.File;

import org.lorlerix.agent.api.model.AgentProjectInfo;

/**
 * Fetches a repository (or the packages) of a scan request and pushes result files back to it.
 */
public interface GitConnector {

    /**
     * Returns the local folder holding the files of the request.
     */
    File getFilesToScan(LogContext logContext, String userName, String accessToken, SourceControlScanRequest scanRequest, AgentProjectInfo projectInfo) throws Exception;

    /**
     * Returns whether the branch was fetched.
     */
    boolean fetchBranch(LogContext logContext, String userName, String accessToken, String repoDir, String branchName);

    /**
     * filePath must lie under repoDir. Returns whether the push succeeded.
     */
    boolean pushFileToBranch(LogContext logContext, SourceControlScanRequest scanRequest, String apiUrl, String userName, String accessToken, String repoDir, boolean createBranch,
                             String branchName, String filePath, String commitMessage, PushMethod pushMethod, String cloneUrl, boolean useGitLfs);

    /**
     * Exchanges a GitHub App JWT for an installation access token at the given API URL.
     */
    String getInstallationAccessToken(LogContext logContext, String apiUrl, String installationId, String jwtToken);

    /**
     * Same as above, at the configured GitHub API URL.
     */
    String getInstallationAccessToken(LogContext logContext, String installationId, String jwtToken);
}
