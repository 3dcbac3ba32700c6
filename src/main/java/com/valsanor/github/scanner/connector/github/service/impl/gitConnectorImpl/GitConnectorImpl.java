/*
 * Gets the files of a scan request into a fresh local folder and writes result files back to a
 * repository branch. getFilesToScan hands package requests to GitPackageConnectorImpl; otherwise
 * it may swap in a persisted clone URL from the clone service, sets the proxy, then runs the git
 * clone and the pull request and commit checkouts through GitShellConnector. pushFileToBranch
 * turns the file into a path relative to the repository and dispatches on PushMethod to the shell
 * command sequence, JGit, or the REST contents API. Clone failures surface as CloneException, with
 * a retry flag recorded on the shared PublishResultsMsg; fetch, push and token lookups log and
 * return false or null instead.
 */
package com.valsanor.github.scanner.connector.github.service.impl.gitConnectorImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.GitConnector;
import com.valsanor.github.scanner.connector.PushMethod;
import com.valsanor.github.scanner.connector.clone.dto.CloneJobStatusResponseDto;
import com.valsanor.github.scanner.connector.clone.service.CloneConnector;
import com.valsanor.github.scanner.connector.clone.service.impl.CloneConnectorImpl;
import com.valsanor.github.scanner.connector.github.service.gitShellConnector.GitShellConnector;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.queue.PublishResultsMsg;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;
import com.valsanor.github.scanner.utils.exceptions.CloneException;
import com.valsanor.github.scanner.utils.httpClient.HttpClient;
import com.valsanor.github.scanner.utils.httpClient.HttpResponse;
import com.valsanor.scanner.registry.utils.Constants;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.AgentProjectInfo;

/**
 * Implementation for GitConnector over the git command line (clone, fetch, push), JGit (push,
 * fetch) and the GitHub REST API (installation tokens, contents). Package requests go to
 * GitPackageConnectorImpl, but for their log and customization repositories; requests using the
 * GitHub persisted clone get their repository from the clone service.
 */
public class GitConnectorImpl implements GitConnector {
    private static final Logger logger = LoggerFactory.getLogger(GitConnectorImpl.class);
    /**
     * The same ws-scm folder AmazonPackageConnector deletes and recreates for each package; every
     * clone here gets its own temp subfolder inside it.
     */
    private static final File GIT_DIRECTORY = new File(new File(Constants.TEMP_DIR), "ws-scm");
    private static final String GITHUB_API_URL_DEFAULT = "https://api.github.com";
    /**
     * A fetched pull request is checked out as a local branch named by this prefix and its id,
     * e.g. pull-request-42.
     */
    private static final String PULL_REQUEST_BRANCH_PREFIX = "pull-request-";
    private static final String GIT_ATTRIBUTES = ".gitattributes";
    private static final String HEADS = "refs/heads/";
    private static final String ORIGIN = "origin";
    /**
     * Milliseconds; passed for both timeout arguments of the HttpClient calls to the GitHub API.
     */
    private static final int HTTP_TIMEOUT = 40 * 1000;
    /**
     * Pause between clone job status polls; the loop keeps polling at this pace as long as the job
     * reports IN_PROGRESS.
     */
    private static final long CLONE_JOB_POLL_INTERVAL_MILLIS = 5000;

    private final GitShellConnector gitShellConnector = new GitShellConnector();
    /**
     * Handles requests that carry download links instead of a repository to clone.
     */
    private final GitConnector gitPackageConnector = new GitPackageConnectorImpl();
    private final HttpClient httpClient = new HttpClient();
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Clones the request's branch (hookName, else defaultBranch) into a new folder under the temp
     * directory's ws-scm and checks out its pull request and commit when it names them. A failed git
     * command throws CloneException, whose retry flag is handed to the published results.
     */
    @Override
    public File getFilesToScan(LogContext logContext, String userName, String accessToken, SourceControlScanRequest scanRequest, AgentProjectInfo projectInfo) throws Exception {
        String gitUrl = scanRequest.getCloneUrl();
        // ScanRunner clones the log and customization repositories with the scan's request, downloadLinks included
        boolean scanRequestRepo = StringUtils.isNotEmpty(gitUrl) && StringUtils.equalsAny(gitUrl, scanRequest.getLogRepoCloneUrl(), scanRequest.getCustomizationRepoUrl());
        // Download links alone choose the package path; a request whose clone URL is its own log
        // or customization repository is cloned by git even when it carries them.
        if (CollectionUtils.isNotEmpty(scanRequest.getDownloadLinks()) && !scanRequestRepo) {
            return gitPackageConnector.getFilesToScan(logContext, userName, accessToken, scanRequest, projectInfo);
        }
        // hookName wins unless blank; when both are blank or null the branch is the empty string.
        // Example: hookName " " and defaultBranch "main" give "main".
        String branch = StringUtils.defaultString(StringUtils.firstNonBlank(scanRequest.getHookName(), scanRequest.getDefaultBranch()));
        String commitId = scanRequest.getCommitId();
        String prId = scanRequest.getPrId();
        try {
            // getPersistedCloneUrl throws CloneException when the job is not accepted or does not
            // complete, which reaches the catch below and sets the retry flag.
            if (scanRequest.isUseGHCPersistedClone()) {
                // the persisted clone is read as it is, without the request's credentials
                gitUrl = getPersistedCloneUrl(logContext, gitUrl, accessToken, scanRequest.getDomainId());
                userName = null;
                accessToken = null;
            }
            // forceMkdir also succeeds when ws-scm already exists, and recreates it if a package
            // download has deleted it.
            FileUtils.forceMkdir(GIT_DIRECTORY);
            // Each clone goes into a unique clone-prefixed temp folder, inside which the
            // repository folder is named from the request's own clone URL, not the persisted one.
            File directory = new File(Files.createTempDirectory(GIT_DIRECTORY.toPath(), "clone").toFile(), getRepositoryName(scanRequest.getCloneUrl()));
            String repoDir = directory.getPath();
            // The proxy is configured in the temp folder, which exists at this point, before the
            // clone creates the repository folder inside it.
            configureProxy(logContext, directory.getParent());
            logger.info(LogScannerUtils.formatLogMessage(logContext, "Cloning branch {} into {}"), branch, repoDir);
            // Clones gitUrl, which may be the persisted clone URL, with the possibly nulled
            // credentials; a failing command throws CloneException.
            gitShellConnector.runCommand(logContext, gitShellConnector.getCloneCommand(directory, gitUrl, branch, commitId, userName, accessToken,
                    scanRequest.isCloneSubmodules(), true), true);
            // The pull request is fetched into its own local branch and checked out before any
            // commit checkout, so a commit id given with it decides the final state.
            if (StringUtils.isNotBlank(prId)) {
                String prBranch = PULL_REQUEST_BRANCH_PREFIX + prId;
                gitShellConnector.runCommand(logContext, gitShellConnector.fetchPRCommand(logContext, repoDir, prId, prBranch), true);
                gitShellConnector.runCommand(logContext, gitShellConnector.getCheckoutCommand(logContext, repoDir, prBranch), true);
            }
            if (StringUtils.isNotBlank(commitId)) {
                try {
                    gitShellConnector.runCommand(logContext, gitShellConnector.fetchCommitCommand(logContext, repoDir, commitId), true);
                } catch (CloneException e) {
                    // the commit may already be in the cloned history; the checkout tells
                    logger.warn(LogScannerUtils.formatLogMessage(logContext, "Failed to fetch commit {}"), commitId);
                }
                // Not guarded, so a commit that is neither fetched nor already in the clone fails
                // the whole call with CloneException.
                gitShellConnector.runCommand(logContext, gitShellConnector.getCheckoutCommand(logContext, repoDir, commitId), true);
            }
            // Returns the repository folder, not the temp folder above it.
            return directory;
        } catch (CloneException e) {
            // Only CloneException records the retry flag on the shared results message; other
            // exceptions, such as an IOException while creating folders, pass up without it.
            PublishResultsMsg.getInstance().setRetryRequired(e.isRetryRequired());
            throw e;
        }
    }

    @Override
    public boolean fetchBranch(LogContext logContext, String userName, String accessToken, String repoDir, String branchName) {
        // Git.open needs an existing repository at repoDir; any failure in opening or fetching is
        // logged and becomes false.
        try (Git git = Git.open(new File(repoDir))) {
            // Example: branch dev gives +refs/heads/dev:refs/remotes/origin/dev; the leading +
            // lets the remote-tracking ref move even when the update is not a fast-forward.
            git.fetch().setRemote(ORIGIN)
                    .setRefSpecs(new RefSpec("+" + HEADS + branchName + ":refs/remotes/" + ORIGIN + "/" + branchName))
                    .setCredentialsProvider(getCredentialsProvider(userName, accessToken))
                    .call();
            return true;
        } catch (Exception e) {
            logger.error(LogScannerUtils.getExceptionErrorMessage(logContext, e, "Failed to fetch branch " + branchName));
            return false;
        }
    }

    /**
     * Commits the file (given by a path under repoDir) to the branch, creating the branch from the
     * current commit when asked.
     */
    @Override
    public boolean pushFileToBranch(LogContext logContext, SourceControlScanRequest scanRequest, String apiUrl, String userName, String accessToken, String repoDir, boolean createBranch,
                                    String branchName, String filePath, String commitMessage, PushMethod pushMethod, String cloneUrl, boolean useGitLfs) {
        // Example: repoDir /tmp/r and filePath /tmp/r/out/x.json give out/x.json, with forward
        // slashes on every platform. This runs outside the try, so paths that cannot be
        // relativized throw instead of returning false.
        String relativePath = FilenameUtils.separatorsToUnix(Paths.get(repoDir).toAbsolutePath().relativize(Paths.get(filePath).toAbsolutePath()).toString());
        try {
            // A null pushMethod makes the switch throw, which the catch turns into a logged false.
            switch (pushMethod) {
                case API:
                    return pushFileUsingApi(logContext, scanRequest, apiUrl, accessToken, createBranch, branchName, filePath, relativePath, commitMessage);
                case GIT_SHELL:
                    // The remote URL is set from cloneUrl and the credentials before the push
                    // needs it; the commands run in this order, and the first one that fails
                    // throws and ends the sequence.
                    gitShellConnector.runCommand(logContext, gitShellConnector.getCredentialRemoteSetUrlCommand(repoDir, cloneUrl, userName, accessToken), true);
                    // Checks out branchName, creating it when createBranch is set, so the commit
                    // lands on that branch.
                    gitShellConnector.runCommand(logContext, gitShellConnector.getCheckoutCommand(logContext, repoDir, branchName, createBranch), true);
                    if (useGitLfs) {
                        // LFS tracking writes its pattern to .gitattributes, so that file is
                        // staged too and committed along with the result.
                        gitShellConnector.runCommand(logContext, gitShellConnector.getGitLfsTrackCommand(repoDir, relativePath), true);
                        gitShellConnector.runCommand(logContext, gitShellConnector.getGitAddCommand(repoDir, GIT_ATTRIBUTES), true);
                    }
                    gitShellConnector.runCommand(logContext, gitShellConnector.getGitAddCommand(repoDir, relativePath), true);
                    gitShellConnector.runCommand(logContext, gitShellConnector.getGitCommitCommand(repoDir, commitMessage), true);
                    // Pushes branchName; true is returned only when every command above succeeded.
                    gitShellConnector.runCommand(logContext, gitShellConnector.getGitPushCommand(repoDir, branchName), true);
                    return true;
                case JGIT:
                    // This path pushes straight to cloneUrl rather than to a named remote.
                    return pushFileUsingJGit(repoDir, createBranch, branchName, relativePath, commitMessage, cloneUrl, userName, accessToken);
                default:
                    return false;
            }
        } catch (Exception e) {
            logger.error(LogScannerUtils.getExceptionErrorMessage(logContext, e, "Failed to push " + filePath + " to branch " + branchName + " using " + pushMethod));
            return false;
        }
    }

    /**
     * Returns the installation's token from the GitHub App API, or null.
     */
    @Override
    public String getInstallationAccessToken(LogContext logContext, String apiUrl, String installationId, String jwtToken) {
        try {
            // POSTs an empty body with the App JWT as the bearer token.
            HttpResponse response = httpClient.sendPostRequest(apiUrl + "/app/installations/" + installationId + "/access_tokens",
                    getGitHubHeaders(jwtToken), HTTP_TIMEOUT, HTTP_TIMEOUT, true, "", logger, logContext);
            // path() yields a missing node instead of null, so a body without a text token gives
            // null from textValue rather than throwing; a null body also gives null.
            String token = response.getResponseBody() == null ? null : mapper.readTree(response.getResponseBody()).path("token").textValue();
            if (token == null) {
                logger.error(LogScannerUtils.formatLogMessage(logContext, "No installation token for installation {}, response code {}"), installationId, response.getResponseCode());
            }
            return token;
        } catch (Exception e) {
            logger.error(LogScannerUtils.getExceptionErrorMessage(logContext, e, "Failed to get installation access token"));
            return null;
        }
    }

    @Override
    public String getInstallationAccessToken(LogContext logContext, String installationId, String jwtToken) {
        // Falls back to the public GitHub API when github.api.url is not configured.
        return getInstallationAccessToken(logContext, ConfigurationMgr.getString("github.api.url", GITHUB_API_URL_DEFAULT), installationId, jwtToken);
    }

    /**
     * Puts the file through the contents API of the request's owner/repository; a new branch starts
     * at the request's commit, else at the head of its hookName branch.
     */
    private boolean pushFileUsingApi(LogContext logContext, SourceControlScanRequest scanRequest, String apiUrl, String accessToken, boolean createBranch,
                                     String branchName, String filePath, String relativePath, String commitMessage) throws Exception {
        // Example: owner o and repository r give apiUrl + "/repos/o/r", the base of every call
        // below.
        String repositoryUrl = apiUrl + "/repos/" + scanRequest.getOwner() + "/" + scanRequest.getRepository();
        // The token goes out as a bearer token on every call below, the PUT included.
        Map<String, String> headers = getGitHubHeaders(accessToken);
        if (createBranch) {
            // Without a commit id, the new branch starts at the head of the hookName branch, read
            // from the ref API as object.sha.
            String sha = scanRequest.getCommitId();
            if (StringUtils.isBlank(sha)) {
                HttpResponse ref = httpClient.sendGetRequest(repositoryUrl + "/git/ref/heads/" + scanRequest.getHookName(), headers, logContext, HTTP_TIMEOUT, HTTP_TIMEOUT, true);
                // A ref answer without object.sha gives null here, which is then sent as a JSON
                // null in the create call.
                sha = mapper.readTree(ref.getResponseBody()).path("object").path("sha").textValue();
            }
            String body = mapper.createObjectNode().put("ref", HEADS + branchName).put("sha", sha).toString();
            HttpResponse created = httpClient.sendPostRequest(repositoryUrl + "/git/refs", headers, HTTP_TIMEOUT, HTTP_TIMEOUT, true, body, logger, logContext);
            // The response code is compared as a string, and only 201 counts as created.
            if (!"201".equals(created.getResponseCode())) {
                logger.error(LogScannerUtils.formatLogMessage(logContext, "Failed to create branch {}: {} {}"), branchName, created.getResponseCode(), created.getResponseBody());
                return false;
            }
        }
        // The whole file is read into memory and Base64-encoded into the JSON body, next to the
        // commit message and the target branch.
        String content = mapper.createObjectNode().put("message", commitMessage).put("branch", branchName)
                .put("content", Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(filePath)))).toString();
        // HttpClient has no PUT, the contents API takes nothing else
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(repositoryUrl + "/contents/" + relativePath))
                .PUT(HttpRequest.BodyPublishers.ofString(content));
        // Each GitHub header, the token included, is copied onto the PUT.
        headers.forEach(request::header);
        // A new java.net.http client per call; a failed or interrupted send throws, which
        // pushFileToBranch turns into false.
        java.net.http.HttpResponse<String> response = java.net.http.HttpClient.newHttpClient().send(request.build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        // Both 200 and 201 count as success, covering an updated or a newly created file.
        if (response.statusCode() != 200 && response.statusCode() != 201) {
            logger.error(LogScannerUtils.formatLogMessage(logContext, "Failed to put {} on branch {}: {} {}"), relativePath, branchName, response.statusCode(), response.body());
            return false;
        }
        return true;
    }

    private boolean pushFileUsingJGit(String repoDir, boolean createBranch, String branchName, String relativePath, String commitMessage,
                                      String cloneUrl, String userName, String accessToken) throws Exception {
        try (Git git = Git.open(new File(repoDir))) {
            // With createBranch set, JGit fails when the branch already exists; without it, when
            // the branch is missing. Either exception ends as false in pushFileToBranch.
            git.checkout().setCreateBranch(createBranch).setName(branchName).call();
            git.add().addFilepattern(relativePath).call();
            // Commits everything staged, including the file just added.
            git.commit().setMessage(commitMessage).call();
            // cloneUrl serves directly as the remote, and the refspec pushes the local branch to
            // the same name, e.g. refs/heads/ws:refs/heads/ws.
            Iterable<PushResult> results = git.push().setRemote(cloneUrl)
                    .setRefSpecs(new RefSpec(HEADS + branchName + ":" + HEADS + branchName))
                    .setCredentialsProvider(getCredentialsProvider(userName, accessToken))
                    .call();
            for (PushResult result : results) {
                for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                    // Any update other than OK or UP_TO_DATE, such as a rejected non-fast-forward,
                    // makes the whole push count as failed.
                    if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                        logger.error("Push of {} rejected: {} {}", branchName, update.getStatus(), update.getMessage());
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Has the clone service clone (or refresh) the repository and waits for the job; returns the git
     * URL of the persisted clone.
     */
    private String getPersistedCloneUrl(LogContext logContext, String cloneUrl, String accessToken, String organizationId) throws Exception {
        // A fresh connector per call, pointed at scm.scanner.clone.service.url.
        CloneConnector cloneConnector = new CloneConnectorImpl();
        cloneConnector.init(ConfigurationMgr.getString("scm.scanner.clone.service.url"));
        String jobId = cloneConnector.sendCloneRequest(logContext, cloneUrl, accessToken, organizationId);
        if (jobId == null) {
            // Both CloneExceptions thrown here are marked for retry, which getFilesToScan records
            // before rethrowing.
            throw new CloneException("Clone service did not accept the clone request", true);
        }
        CloneJobStatusResponseDto jobStatus = cloneConnector.getCloneJobStatus(jobId);
        // A null status also ends the loop, and the check below treats it as a failure.
        while (jobStatus != null && CloneJobStatusResponseDto.IN_PROGRESS.equals(jobStatus.getStatus())) {
            Thread.sleep(CLONE_JOB_POLL_INTERVAL_MILLIS);
            jobStatus = cloneConnector.getCloneJobStatus(jobId);
        }
        if (jobStatus == null || !CloneJobStatusResponseDto.COMPLETED.equals(jobStatus.getStatus())) {
            throw new CloneException("Clone job " + jobId + " failed: " + (jobStatus == null ? "no status" : jobStatus.getMessage()), true);
        }
        logger.info(LogScannerUtils.formatLogMessage(logContext, "Using persisted clone of job {}"), jobId);
        // The completed job's URL replaces the request's clone URL for the git clone.
        return jobStatus.getRepositoryUrl();
    }

    /**
     * Points git at the configured proxy (proxy.host, proxy.port, proxy.user, proxy.password).
     */
    private void configureProxy(LogContext logContext, String directory) throws CloneException {
        String proxyHost = ConfigurationMgr.getString("proxy.host");
        // Nothing is configured when proxy.host is blank; user and password default to empty
        // strings, while the port is passed as configured, possibly null.
        if (StringUtils.isNotBlank(proxyHost)) {
            gitShellConnector.runCommand(logContext, gitShellConnector.getConfigProxyCommand(logContext, directory, proxyHost, ConfigurationMgr.getString("proxy.port"),
                    StringUtils.defaultString(ConfigurationMgr.getString("proxy.user")), StringUtils.defaultString(ConfigurationMgr.getString("proxy.password"))), true);
        }
    }

    private static String getRepositoryName(String cloneUrl) {
        // Example: host/org/repo.git/ becomes host/org/repo.git and then repo; without removeEnd,
        // a trailing slash would leave an empty base name.
        return FilenameUtils.getBaseName(StringUtils.removeEnd(cloneUrl, "/"));
    }

    private static Map<String, String> getGitHubHeaders(String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/vnd.github+json");
        // The same slot carries either an App JWT or an installation token, both sent as Bearer.
        headers.put("Authorization", "Bearer " + token);
        headers.put("Content-Type", "application/json");
        return headers;
    }

    private static CredentialsProvider getCredentialsProvider(String userName, String accessToken) {
        // A null user or token becomes an empty string, so no null reaches the JGit credentials
        // provider.
        return new UsernamePasswordCredentialsProvider(StringUtils.defaultString(userName), StringUtils.defaultString(accessToken));
    }
}
