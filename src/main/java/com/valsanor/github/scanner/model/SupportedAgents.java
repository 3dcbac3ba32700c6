package com.valsanor.github.scanner.model;

import java.util.List;

/**
 * The request origins (agent types) the scanner serves. value() is the string sent and received
 * as requestOrigin / agentType; the on-premises agents carry "-op-" in it.
 */
public enum SupportedAgents {
    BOLT_4_GITHUB_SCANNER("bolt-4-github-scanner"),
    GITHUB_SCANNER("github-scanner"),
    BOLT_4_OP_GITHUB_SCANNER("bolt-4-op-github-scanner"),
    BOLT_4_OP_GITLAB_SCANNER("bolt-4-op-gitlab-scanner"),
    BOLT_4_AZURE_REPOS_SCANNER("bolt-4-azure-repos-scanner"),
    BOLT_4_BITBUCKET_SCANNER("bolt-4-bitbucket-scanner"),
    BOLT_4_OP_BITBUCKET_SCANNER("bolt-4-op-bitbucket-scanner"),
    BOLT_4_AZURE_DEVOPS_SCANNER("bolt-4-azure-devops-scanner"),
    MARKETING_SCANNER("marketing-scanner");

    /**
     * The value() strings go over the wire, so renaming a constant changes nothing sent, but
     * changing a value does.
     */
    private final String value;

    SupportedAgents(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Values of the on-premises (self-hosted) agents.
     */
    public static List<String> getOPAgents() {
        // Listed by hand, not found by "-op-", so a new on-premises agent must be added here too.
        // List.of is immutable.
        return List.of(BOLT_4_OP_GITHUB_SCANNER.value, BOLT_4_OP_GITLAB_SCANNER.value, BOLT_4_OP_BITBUCKET_SCANNER.value);
    }

    /**
     * Values of the agents the hosted service runs in production.
     */
    public static List<String> getProdAgents() {
        // GITHUB_SCANNER and MARKETING_SCANNER appear in neither this list nor getOPAgents().
        return List.of(BOLT_4_GITHUB_SCANNER.value, BOLT_4_AZURE_REPOS_SCANNER.value, BOLT_4_BITBUCKET_SCANNER.value,
                BOLT_4_AZURE_DEVOPS_SCANNER.value);
    }
}
