package com.valsanor.github.scanner.connector;

/**
 * How a file is pushed to a repository branch: through the SCM's REST API, the git command line,
 * or JGit.
 */
public enum PushMethod {
    /**
     * pushFileToBranch switches on these; a new constant falls to its default and fails the push.
     */
    API, GIT_SHELL, JGIT
}
