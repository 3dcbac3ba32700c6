/*
 * Builds git command lines as Command objects for cloning, checkout, fetching pull requests or
 * commits, proxy and credential configuration, and committing and pushing. Each builder only
 * assembles arguments and a working directory; nothing runs until runCommand calls execute.
 * Several builders reject values starting with a dash so git cannot read them as options.
 * Credentials are embedded in the URL as user info, and the clone command keeps a second,
 * printable argument list holding the plain URL. runCommand turns a failed command into a
 * CloneException, marked retryable unless the error output shows a permanent failure.
 */
package com.valsanor.github.scanner.connector.github.service.gitShellConnector;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.exceptions.CloneException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.utils.command.Command;

public class GitShellConnector {

    public static final String SHALLOW_SUBMODULES = "--shallow-submodules";

    private static final Logger logger = LoggerFactory.getLogger(GitShellConnector.class);
    private static final String GIT_COMMAND = "git";
    private static final String CLONE = "clone";
    private static final String RECURSE_SUBMODULES = "--recurse-submodules";
    private static final String CHECKOUT = "checkout";
    private static final String FETCH = "fetch";
    private static final String ORIGIN = "origin";
    private static final String REMOTE = "remote";
    private static final String SET_URL = "set-url";
    private static final String MINUS_B = "-b";
    private static final String SINGLE_BRANCH = "--single-branch";
    private static final String DEPTH = "--depth";
    private static final String ARGS_TERMINATOR = "--";
    private static final String HTTPS_PATTERN = "https://";
    private static final String HTTP_PATTERN = "http://";
    private static final String COLON = ":";
    private static final String AT = "@";
    private static final String PULL = "pull/";
    private static final String HEAD = "/head:";
    private static final String CONFIG = "config";
    private static final String GLOBAL = "--global";
    private static final String CREDENTIAL_HELPER = "credential.helper";
    private static final String CACHE = "cache";
    private static final String HTTP_PROXY_KEY = "http.proxy";
    private static final String URL_INSTEADOF_KEY = "url.%s.insteadOf";
    private static final String PROXY_CONFIG = "http://%s:%s@%s:%s";
    private static final String LFS = "lfs";
    private static final String TRACK = "track";
    private static final String ADD = "add";
    private static final String COMMIT = "commit";
    private static final String MINUS_M = "-m";
    private static final String PUSH = "push";

    /**
     * Clones a single branch. The command runs in the parent of directory and names directory as
     * the target, so the checkout lands exactly at directory. With no commit given, it fetches
     * only the branch tip at depth 1. With a commit, it keeps the branch's full history so an
     * older commit stays reachable, optionally skipping blob contents.
     */
    public Command getCloneCommand(File directory, String gitUrl, String branch, String commit, String userName, String accessToken, boolean cloneSubmodules, boolean filterBlob) throws URISyntaxException, IOException {
        // Checked on the plain URL before credentials are added, so a value starting with '-' is
        // refused before git could read it as an option.
        requireNoLeadingDash(gitUrl);
        String gitUrlWithCredintials = addCredentialsToGitUrl(gitUrl, userName, accessToken);
        List<String> args;
        // Blank covers null, empty and whitespace-only commits; all of these take the shallow
        // path.
        if (StringUtils.isBlank(commit)) {
            args = new LinkedList<>(Arrays.asList(GIT_COMMAND, CLONE, MINUS_B, branch, SINGLE_BRANCH, DEPTH, "1"));
        } else {
            args = new LinkedList<>(Arrays.asList(GIT_COMMAND, CLONE, MINUS_B, branch, SINGLE_BRANCH));
            if (filterBlob) {
                // Partial clone: history is fetched but file contents are downloaded only when
                // needed.
                args.add("--filter=blob:none");
            }
        }
        if (cloneSubmodules) {
            args.add(RECURSE_SUBMODULES);
            // Submodules are also cloned shallowly, matching the single-branch intent.
            args.add(SHALLOW_SUBMODULES);
        }

        // printable args carry the plain url so credentials are not shown
        List<String> printableArgs = new LinkedList<>(args);
        // Both lists hold the same options up to here and differ only in the URL appended next.
        List<String> executedArgs = new LinkedList<>(args);

        printableArgs.add(gitUrl);
        executedArgs.add(gitUrlWithCredintials);
        // The -- ends option parsing, so the directory name is always read as a path, even if it
        // begins with '-'.
        printableArgs.add(ARGS_TERMINATOR);
        printableArgs.add(directory.getName());
        executedArgs.add(ARGS_TERMINATOR);
        executedArgs.add(directory.getName());

        Command cloneCmd = new Command(directory.getParent(), executedArgs);
        cloneCmd.setPrintableArgs(printableArgs);
        return cloneCmd;
    }

    public Command getCheckoutCommand(LogContext logContext, String directory, String commitOrBranch) {
        return getCheckoutCommand(logContext, directory, commitOrBranch, false);
    }

    /**
     * With createNew, -b makes git create a branch named commitOrBranch and switch to it;
     * otherwise an existing commit or branch is checked out.
     */
    public Command getCheckoutCommand(LogContext logContext, String directory, String commitOrBranch, boolean createNew) {
        logger.info(LogScannerUtils.formatLogMessage(logContext ,"checking out to {}"), commitOrBranch);
        List<String> args = new LinkedList<>(Arrays.asList(GIT_COMMAND, CHECKOUT));
        if (createNew) args.add(MINUS_B);
        args.add(requireNoLeadingDash(commitOrBranch));
        return new Command(directory, args);
    }

    /**
     * Fetches the pull request's head ref into a local branch, e.g. prId 42 and newBranchName
     * pr-42 give the refspec pull/42/head:pr-42.
     */
    public Command fetchPRCommand(LogContext logContext, String directory, String prId, String newBranchName) {
        logger.info(LogScannerUtils.formatLogMessage(logContext, "fetching pull request with ID: {}"), prId);
        return new Command(directory, GIT_COMMAND, FETCH, ORIGIN, PULL + prId + HEAD + newBranchName);
    }

    /**
     * Fetches one commit from origin so it becomes available locally for checkout.
     */
    public Command fetchCommitCommand(LogContext logContext, String directory, String CommitId) {
        logger.info(LogScannerUtils.formatLogMessage(logContext,"Fetch file contents for the latest commit: {}"), CommitId);
        return new Command(directory, GIT_COMMAND, FETCH, ORIGIN, requireNoLeadingDash(CommitId));
    }

    /**
     * Writes http.proxy into the global git config, so it applies to every git run by the same
     * user, not just in directory. Only the host and port are logged; the user and password appear
     * only in the config value.
     */
    public Command getConfigProxyCommand(LogContext logContext, String directory, String proxyHost, String proxyPort, String proxyUser, String proxyPass) {
        logger.info(LogScannerUtils.formatLogMessage(logContext,"Setting up proxy via git config command to host: {}:{}"), proxyHost, proxyPort);
        return new Command(directory, GIT_COMMAND, CONFIG, GLOBAL, HTTP_PROXY_KEY,
                String.format(PROXY_CONFIG, proxyUser, proxyPass, proxyHost, proxyPort));
    }

    /**
     * Sets credential.helper to cache in the global config, so git keeps entered credentials in
     * memory for later commands.
     */
    public Command getCredentialHelperCommand(String directory, String gitUrl) throws IOException {
        return new Command(directory, GIT_COMMAND, CONFIG, GLOBAL, CREDENTIAL_HELPER, CACHE);
    }

    /**
     * Rewrites origin's URL to carry the credentials, so later fetches and pushes in directory can
     * authenticate without a prompt.
     */
    public Command getCredentialRemoteSetUrlCommand(String directory, String gitUrl, String username, String accessToken) throws IOException, URISyntaxException {
        String credentialUrl = addCredentialsToGitUrl(gitUrl, username, accessToken);
        return new Command(directory, GIT_COMMAND, REMOTE, SET_URL, ORIGIN,credentialUrl);
    }

    public Command getGitLfsTrackCommand(String directory, String filePath) {
        return new Command(directory, GIT_COMMAND, LFS, TRACK, filePath);
    }

    public Command getGitAddCommand(String directory, String filePath) {
        return new Command(directory, GIT_COMMAND, ADD, filePath);
    }

    public Command getGitCommitCommand(String directory, String commitMessage) {
        return new Command(directory, GIT_COMMAND, COMMIT, MINUS_M, "\"" + commitMessage + "\"");
    }

    public Command getGitPushCommand(String directory, String branch) {
        return new Command(directory, GIT_COMMAND, PUSH, ORIGIN, requireNoLeadingDash(branch));
    }

    /**
     * With readOutput true, Command's own read settings are left untouched; with false, reading of
     * both output and errors is switched off before execution.
     */
    public void runCommand(LogContext logContext, Command cmd, boolean readOutput) throws CloneException {
        if (!readOutput) {
            cmd.setReadOutput(false);
            cmd.setReadErrors(false);
        }

        boolean succeeded = cmd.execute();

        if (!succeeded) {
            logger.info(LogScannerUtils.formatLogMessage(logContext,"git shell command failed"));
            List<String> errorOutputLines = cmd.getErrorOutputLines();
            int index = 1;
            // Starts as retryable; any one matching line turns it off, and later lines cannot turn
            // it back on, e.g. "Cloning..." followed by "fatal: Remote branch x not found" gives
            // false.
            boolean retryRequired = true;
            // There is no break, so every error line is logged even after a permanent error has
            // been found.
            for (String errorLine : errorOutputLines) {
                logger.debug(LogScannerUtils.formatLogMessage(logContext,"error line '{}': '{}' "), index, errorLine);
                index++;
                // these errors will not go away on a retry
                if (errorLine.startsWith("fatal: Remote branch") || errorLine.contains("Repository not found.") || errorLine.startsWith("fatal: reference is not a tree")) {
                    retryRequired = false;
                }
            }
            // Every failure throws; the flag only tells the caller whether a retry is worthwhile.
            throw new CloneException("Git shell command failed", retryRequired);
        }
    }

    /**
     * Null passes through unchanged and only a leading '-' fails, e.g. "-b" throws while "main"
     * and "feat-1" pass.
     */
    private static String requireNoLeadingDash(String value) {
        if (value != null && value.startsWith("-")) {
            throw new IllegalArgumentException("Invalid git argument: " + value);
        }
        return value;
    }

    private String addCredentialsToGitUrl(String gitUrl, String userName, String accessToken) throws URISyntaxException {
        if (StringUtils.isBlank(userName) && StringUtils.isBlank(accessToken)) {
            return gitUrl;
        }
        URI parsedGitUrl = new URI(gitUrl);
        URIBuilder resultBuilder = new URIBuilder();
        resultBuilder.setScheme(parsedGitUrl.getScheme());
        resultBuilder.setHost(parsedGitUrl.getHost());
        resultBuilder.setPort(parsedGitUrl.getPort());
        resultBuilder.setPath(parsedGitUrl.getPath());
        resultBuilder.setUserInfo(userName, accessToken);
        return resultBuilder.toString();
    }
}
