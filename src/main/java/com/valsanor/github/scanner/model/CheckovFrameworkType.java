package com.valsanor.github.scanner.model;

import org.apache.commons.lang3.EnumUtils;

/**
 * Frameworks checkov scans; the lower-case constant name is checkov's --framework value.
 */
public enum CheckovFrameworkType {
    TERRAFORM, TERRAFORM_PLAN, CLOUDFORMATION, KUBERNETES, HELM, KUSTOMIZE, DOCKERFILE, SERVERLESS, ARM, BICEP,
    ANSIBLE, OPENAPI, GITHUB_ACTIONS, GITLAB_CI, AZURE_PIPELINES, BITBUCKET_PIPELINES, CIRCLECI_PIPELINES,
    ARGO_WORKFLOWS, SECRETS, ALL;

    /**
     * Matches the trimmed name ignoring case; null for null or an unknown framework.
     */
    public static CheckovFrameworkType getType(String framework) {
        // Surrounding spaces and case are ignored, so " Terraform_Plan " gives TERRAFORM_PLAN, but
        // "terraform-plan" gives null because hyphens don't match underscores.
        return framework == null ? null : EnumUtils.getEnumIgnoreCase(CheckovFrameworkType.class, framework.trim());
    }
}
