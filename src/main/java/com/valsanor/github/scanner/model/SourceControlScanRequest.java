/*
 * Holds every parameter of one source-control scan request as a mutable record, with Lombok
 * generating the builder, both constructors, getters and setters. Callers either build it fluently
 * or fill it through setters, and a copy with selected fields changed can be derived through the
 * builder. The only logic is two derived checks that combine the reachability enable flag with the
 * reachability dry-run flag.
 */
package com.valsanor.github.scanner.model;

import com.valsanor.github.scanner.model.host.rule.DependencyManagerSettingsFileDTO;
import com.valsanor.github.scanner.model.host.rule.HostRuleDTO;
import com.valsanor.github.scanner.model.sast.SastScanConfig;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * With toBuilder = true, toBuilder() starts a builder pre-filled from this instance's field
 * values; the resulting copy shares the same list, map and array references rather than
 * duplicating them.
 */
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class SourceControlScanRequest extends BaseModel {
    private String requestOrigin;
    private String type;
    private String domainName;
    private String domainId;
    /**
     * Integer wrapper fields such as this one, priority, dequeueCount and snippetSize stay null
     * when never set, so unboxing them needs a null check first.
     */
    private Integer userId;
    private String userName;
    private String cloneUrl;
    private Date creationTime;
    private Integer priority;
    private String gitHookType; // Hook type
    private String hookName;
    private String githubUser;
    private String repository;
    private String scanState;
    private String accessToken;
    private String projectToken;
    private String projectName;
    private String applicationName;
    private String orgToken;
    private List<DownloadLinkAndFileName> downloadLinks;
    private String packageType;
    private String logContext;
    private Integer dequeueCount;
    private String requesterEmail;
    private byte[] scanParams;
    private String scmApplicationId;
    private String scmInstallationId;
    private String secretName;
    private String owner;
    private String commitId;
    private String commitUrl;
    private String checkRunId;
    private String userOrgToken;
    private String userKey;
    /**
     * Primitive booleans like this one default to false whenever the builder or the no-args
     * constructor leaves them unset.
     */
    private boolean sastScan;
    private List<String> sastFeatureFlags;
    private String routingKey;
    private String configMode;
    private String configProperties;
    private String encryptedPassphrase;
    private String encryptedIv;
    private String bucketName;
    private String folderName;
    private String filename;
    private String prId;
    private boolean encrypted;

    private String setupOrgToken;
    private String iaCFramework;
    private boolean enableIaC;
    private String logRepoCloneUrl;
    private String logRepoBranchName;
    private String logRepoInstallationId;
    private String baseBranch;
    private String defaultBranch;
    private List<HostRuleDTO> hostRules;
    private List<DependencyManagerSettingsFileDTO> dependencyManagerFiles;
    private String javaVersion;
    private boolean incrementalScan;
    private boolean enableSecretsScan;
    private boolean cloneSubmodules;
    private Integer snippetSize;
    private SastScanConfig sastScanConfig;
    private String domainUuid;
    private String userServiceEmail;
    private String userServiceKey;
    // Reachability params
    private boolean enableReachability;
    private boolean preScanBuilderEnabled;
    private boolean sourceFileScanningEnabled;
    private String persistVersionPSB;
    private boolean psbIgnoreLockFile;
    private String reachabilityLanguages;
    private String preferredScanEngine;
    private boolean updateLatestEngines;
    private SkipScanningStageConfiguration skipScanningStage;
    private Map<String, String> versioning;
    private String strictMode;
    private boolean reachabilityDryRun;
    private boolean detailedScaResultsInfo;
    private boolean locksVerification;
    private String collectionName;
    /**
     * Because the field name already begins with "is", Lombok names the accessors
     * isScaWrapperScan() and setScaWrapperScan() rather than isIsScaWrapperScan().
     */
    private boolean isScaWrapperScan;
    private boolean shouldConfigNugetFeedsWithEnvVars;
    private String mainOrgUserEmail;
    private String mainOrgUserKey;
    private boolean useGHCPersistedClone;
    private String customizationRepoUrl;
    private String customizationRepoBranchName;
    private String customizationRepoInstallationId;
    private boolean llmScan;
    private String beforeCommitId;
    private String projectUuid;
    private String branchName;
    private String adminEmail;
    private Map<String, String> scanTags;

    /**
     * True when either flag is set: enabled alone, dry run alone, or both give true, and only
     * false with false gives false.
     */
    public boolean runReachability() {
        return enableReachability || reachabilityDryRun;
    }

    /**
     * True only for a dry run without full enablement: dryRun true with enable false gives true,
     * while both true gives false, so such a request counts as a full run here even though
     * runReachability also reports true.
     */
    public boolean isReachabilityDryRunOnly() {
        return reachabilityDryRun && !enableReachability;
    }
}
