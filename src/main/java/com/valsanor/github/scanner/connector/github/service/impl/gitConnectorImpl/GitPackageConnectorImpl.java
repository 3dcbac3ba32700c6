/*
 * Downloads the package files listed in a scan request into a fixed workspace directory under the
 * temp dir. It also writes npm registry settings that map the request's domain scope to the GitHub
 * npm registry with the request's access token. Only getFilesToScan does any work; the branch,
 * push and installation-token methods return false or null at once. The workspace path is a static
 * shared by every call, and each call deletes and recreates it, so each call discards the files of
 * the previous one.
 */
package com.valsanor.github.scanner.connector.github.service.impl.gitConnectorImpl;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.GitConnector;
import com.valsanor.github.scanner.connector.PushMethod;
import com.valsanor.github.scanner.model.DownloadLinkAndFileName;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.scanner.registry.utils.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.AgentProjectInfo;

/**
 * Implementation for GitConnector.
 * Downloads the packages of the scan request into a temp directory and configures npm for the GitHub package registry
 */
public class GitPackageConnectorImpl implements GitConnector {
    private static final Logger logger = LoggerFactory.getLogger(GitConnectorImpl.class);
    /**
     * Fixed folder "ws-scm" under Constants.TEMP_DIR; it is the same File for every instance and
     * every call.
     */
    private static final File GIT_DIRECTORY = new File(new File(Constants.TEMP_DIR), "ws-scm");

    @Override
    public File getFilesToScan(LogContext logContext, String userName, String accessToken, SourceControlScanRequest scanRequest, AgentProjectInfo projectInfo) {
        // Null when anything fails, a download included, so callers never scan a partial set of
        // files.
        File directory = null;
        try {
            List<DownloadLinkAndFileName> downloadLinks =scanRequest.getDownloadLinks();
            // The old workspace is deleted before it is recreated, so files left by an earlier
            // request are never returned along with this one.
            directory = GIT_DIRECTORY;
            if (directory.exists()){
                FileUtils.forceDelete(directory);
            }
            FileUtils.forceMkdir(directory);
            // This .npmrc sits inside the workspace next to the downloads. Its second line is
            // written with append, so the file ends without a trailing newline.
            try (PrintWriter out = new PrintWriter(directory.getPath() + "/.npmrc")) {
                out.println("@"+scanRequest.getDomainName()+":registry=https://npm.registry.github.com/");
                out.append("//npm.registry.github.com/:_authToken="+scanRequest.getAccessToken());
            }
            // Appends to the user's home .npmrc, so any existing settings there are kept.
            File homeNpmrc = new File(System.getProperty("user.home"), ".npmrc");
            // The length is read before the writer opens the file. A missing file reports length
            // 0, so the separating blank line is written only when the file already has content.
            boolean homeNpmrcHasSettings = homeNpmrc.length() > 0;
            try (PrintWriter out = new PrintWriter(new FileWriter(homeNpmrc, true))) {
                if (homeNpmrcHasSettings) {
                    out.println();
                }
                out.println("@"+scanRequest.getDomainName()+":registry=https://npm.registry.github.com/");
                out.println("//npm.registry.github.com/:_authToken="+scanRequest.getAccessToken());
            }
            String home  = System.getProperty("user.home");
            // The trailing separator makes the prefix test match only children; for example,
            // /tmp/ws-scm-other/a does not start with /tmp/ws-scm/.
            String directoryPath = directory.getCanonicalPath() + File.separator;
            for(DownloadLinkAndFileName linkAndFile: downloadLinks) {
                File target = new File(directory.getPath()+"/"+linkAndFile.getFileName());
                // Names that resolve outside the workspace are logged and skipped, not downloaded.
                // For example, "../x.tgz" becomes /tmp/x.tgz, which fails the prefix test.
                if (!target.getCanonicalPath().startsWith(directoryPath)) {
                    logger.warn(LogScannerUtils.formatLogMessage(logContext, "Skipping package file outside of directory {}"), linkAndFile.getFileName());
                    continue;
                }
                // The connection and read timeouts are each 100000 ms. A failed download throws,
                // which ends the loop and makes the method return null.
                FileUtils.copyURLToFile(new URL(linkAndFile.getDownloadLink()), target, 100000, 100000);
            }
        }
        catch (Exception ex){
            // Any exception from deletion, file writing or downloading lands here.
            logger.warn(LogScannerUtils.formatLogMessage(logContext, "Error clone package {}"),ex);
            return null;
        }
        return directory;
    }

    /**
     * Does no fetching and always reports failure.
     */
    @Override
    public boolean fetchBranch(LogContext logContext, String userName, String accessToken, String repoDir, String branchName) {
        return false;
    }

    @Override
    public boolean pushFileToBranch(LogContext logContext, SourceControlScanRequest scanRequest, String apiUrl, String userName, String accessToken, String repoDir, boolean createBranch, String branchName, String filePath, String commitMessage, PushMethod pushMethod, String cloneUrl, boolean useGitLfs) {
        return false;
    }

    /**
     * Both token lookups are unimplemented and always return null, whichever overload is called.
     */
    @Override
    public String getInstallationAccessToken(LogContext logContext, String apiUrl, String installationId, String jwtToken) {
        return null;
    }

    @Override
    public String getInstallationAccessToken(LogContext logContext, String installationId, String jwtToken) {
        return null;
    }

}
