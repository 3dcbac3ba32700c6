/*
 * Resolves per-request SCM credentials and uses them to clone a repository for scanning and to
 * push a result file back to a branch, handing the git work to a GitConnector. Both public
 * operations first call getScmCredentials, which chooses a credential source by the request
 * origin: key-vault secrets and GitHub App installation tokens, org agent configuration fetched
 * through the WsConnector, or a token embedded in the clone URL. Resolution can change shared
 * state: it writes the installation id or clone URL back onto the request, sets a JVM system
 * property and may flag the activation key as disabled in ConfigurationMgr. Failures come back to
 * callers as null or false instead of exceptions.
 */
package com.valsanor.github.scanner.manager.impl;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.GitConnector;
import com.valsanor.github.scanner.connector.PushMethod;
import com.valsanor.github.scanner.connector.github.service.impl.gitConnectorImpl.GitConnectorImpl;
import com.valsanor.github.scanner.connector.keyvault.KeyVault;
import com.valsanor.github.scanner.connector.keyvault.impl.AzureKeyVaultImpl;
import com.valsanor.github.scanner.connector.ws.service.WsConnector;
import com.valsanor.github.scanner.manager.ConnectorManager;
import com.valsanor.github.scanner.model.ScmCredentials;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.SupportedAgents;
import com.valsanor.github.scanner.model.configuration.Bolt4BBConfigurationImpl;
import com.valsanor.github.scanner.model.configuration.Bolt4GitHubConfigurationImpl;
import com.valsanor.github.scanner.model.configuration.Bolt4GitLabConfigurationImpl;
import com.valsanor.github.scanner.model.queue.PublishResultsMsg;
import com.valsanor.github.scanner.model.queue.ScmPhase;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.TimeUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;
import com.valsanor.github.scanner.utils.cryptography.bbjwt.BbJwtHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.AgentProjectInfo;

public class GitConnectorManagerImpl implements ConnectorManager {
    private static final Logger logger = LoggerFactory.getLogger(GitConnectorManagerImpl.class);
    /**
     * Used as the GitHub API base when the "github.api.url" setting is absent; only the hosted
     * GitHub branch of getScmCredentials reads it.
     */
    private static final String GITHUB_API_URL_DEFAULT = "https://api.github.com";

    /**
     * Threshold in megabytes, compared with a strict greater-than, above which pushFileToBranch
     * asks the connector to use Git LFS.
     */
    public static final int GIT_FILE_SIZE_MB_UPLOAD_LIMIT = 100;

    private GitConnector gitConnector;
    private WsConnector wsConnector;
    private KeyVault keyVault;
    private String githubApiUrl;

    /**
     * Shared singleton, so phase statuses recorded here land in the same results message that
     * other components use.
     */
    private PublishResultsMsg publishResultsMsg;

    public GitConnectorManagerImpl(WsConnector wsConnector) {
        this.publishResultsMsg = PublishResultsMsg.getInstance();
        // add BC provider to Security
        Security.addProvider( new BouncyCastleProvider() );
        this.gitConnector = new GitConnectorImpl();
        this.wsConnector = wsConnector;
        this.keyVault = new AzureKeyVaultImpl();
        this.githubApiUrl = ConfigurationMgr.getString("github.api.url", GITHUB_API_URL_DEFAULT);
    }

    @Override
    public File getFilesToScan(LogContext logContext, SourceControlScanRequest sourceControlScanRequest, AgentProjectInfo projectInfo) {
        long startTime = System.currentTimeMillis();
        try {
            ScmCredentials scmCredentials = getScmCredentials(logContext, sourceControlScanRequest);
            String userName = scmCredentials.getUserName();
            String accessToken = scmCredentials.getAccessToken();
            return gitConnector.getFilesToScan(logContext, userName, accessToken, sourceControlScanRequest, projectInfo);
        } catch (Throwable e) {
        long endTime = System.currentTimeMillis();
        String timeInSeconds = TimeUtils.getTimeDescription(startTime, endTime);
            publishResultsMsg.addPhaseStatus(e.getMessage(), timeInSeconds, 1, ScmPhase.CLONING);
            logger.error(LogScannerUtils.getExceptionErrorMessage(logContext, (Exception) e, "Failed to get file from GitHub... "));
            return null;
        }

    }

    /**
     * Credentials must be resolved before getCloneUrl is read, because for a Bitbucket cloud
     * origin the resolver rewrites the clone URL on the request to carry the token.
     */
    @Override
    public boolean pushFileToBranch(LogContext logContext, SourceControlScanRequest sourceControlScanRequest, String clonedRepoDir, boolean createBranch, String branchName, String filePath,
        String commitMessage, PushMethod pushMethod) {
        try {
            ScmCredentials scmCredentials = getScmCredentials(logContext, sourceControlScanRequest);
            String userName = scmCredentials.getUserName();
            String accessToken = scmCredentials.getAccessToken();
            String apiUrl = scmCredentials.getApiUrl();
            // Check report file size
            double logFileSizeMb = (Files.size(Paths.get(filePath)) / 1024d / 1024d);

            // Use LFS if file size is greater than limit
            boolean useGitLfs = logFileSizeMb > GIT_FILE_SIZE_MB_UPLOAD_LIMIT;

            logger.info(LogScannerUtils.formatLogMessage(logContext, "pushing logfile {} to branch {} using {}, logfile size: {} MB"), filePath, branchName, pushMethod, String.format("%.2f", logFileSizeMb));
            return gitConnector.pushFileToBranch(logContext, sourceControlScanRequest, apiUrl, userName, accessToken, clonedRepoDir,
                createBranch, branchName, filePath, commitMessage, pushMethod, sourceControlScanRequest.getCloneUrl(), useGitLfs);
        } catch (Throwable e) {
            logger.error(LogScannerUtils.formatLogMessage(logContext, "Failed to push file to branch..."), e);
            return false;
        }
    }

    /**
     * Reads the limit from "scm.scanner.dequeue.times" and falls back to the interface constant of
     * 3.
     */
    @Override
    public int getMaxDequeueTimes(LogContext logContext) {
        return ConfigurationMgr.getInt("scm.scanner.dequeue.times",
            MAX_MESSAGE_DEQUEUE_TIMES, true, logContext, "maximum dequeue time");
    }

    /**
     * Chooses the credential source by comparing the request origin, case-insensitively, with each
     * SupportedAgents value in turn. Returns null on every failure path, so callers rely on their
     * catch blocks to handle it. apiUrl stays null except in the two GitHub App branches.
     */
    private ScmCredentials getScmCredentials(LogContext logContext, SourceControlScanRequest sourceControlScanRequest) {
        String userName;
        String accessToken;
        String apiUrl =null;
        // Only the on-prem branches that fetch agent configuration pass this secret on.
        String secretKey = ConfigurationMgr.getString("bolt.op.secret.Key");
        String requestOrigin = sourceControlScanRequest.getRequestOrigin();
        if (SupportedAgents.BOLT_4_GITHUB_SCANNER.value().equalsIgnoreCase(requestOrigin)) {
            String keyVaultUrl = ConfigurationMgr.getString("github.scanner.key.vault.url");
            String domainId = sourceControlScanRequest.getDomainId();
            // The installation id is looked up only when missing and is stored back on the
            // request, so a second resolution for the same request, for example a push after a
            // clone, skips that lookup.
            if (StringUtils.isEmpty(sourceControlScanRequest.getScmInstallationId())) {
                logger.info(LogScannerUtils.formatLogMessage(logContext, "Get GitHub Installation Token"));
                String installationId = wsConnector.getGitHubInstallationToken(logContext, domainId);
                sourceControlScanRequest.setScmInstallationId(installationId);
            }
            logger.info(LogScannerUtils.formatLogMessage(logContext, "Get GitHub Private Key"));
            String gitHubPrivateKey = this.keyVault.getSecret(keyVaultUrl, sourceControlScanRequest.getSecretName());
            // The installation token is obtained in two steps: the private key from the key vault
            // signs a JWT for the application id, and that JWT is exchanged for the token.
            String jwtToken = JwtAuthentication.generateJwtToken(logContext, gitHubPrivateKey, sourceControlScanRequest.getScmApplicationId());
            logger.info(LogScannerUtils.formatLogMessage(logContext, "Get GitHub Installation Access Token"));
            accessToken = gitConnector.getInstallationAccessToken(logContext, sourceControlScanRequest.getScmInstallationId(), jwtToken);
            userName = sourceControlScanRequest.getUserName();
            apiUrl = githubApiUrl;
            if (StringUtils.isEmpty(accessToken)) {
                logger.error(LogScannerUtils.formatLogMessage(logContext, "Failed to create GitHub installation token... "));
                return null;
            } else {
                // A JVM-wide property, so it holds the token of whichever request resolved most
                // recently.
                System.setProperty("GITHUB_COM_TOKEN",accessToken );
            }
        } else if (SupportedAgents.BOLT_4_OP_BITBUCKET_SCANNER.value().equalsIgnoreCase(requestOrigin)){
            logger.info(LogScannerUtils.formatLogMessage(logContext, "SCM scanner get  bitbucket agent configuration "));
            String wsOrgToken;
            // A setup org token, when present, takes precedence over the user's org token; the
            // GitHub and GitLab on-prem branches repeat this choice.
            if(StringUtils.isNotEmpty(sourceControlScanRequest.getSetupOrgToken())){
                wsOrgToken = sourceControlScanRequest.getSetupOrgToken();
                } else {
                wsOrgToken = sourceControlScanRequest.getUserOrgToken();
                }
            String agentType = SupportedAgents.BOLT_4_OP_BITBUCKET_SCANNER.value();
            String configVersion = ConfigurationMgr.getString("bolt.op.conf.Ver");
            Bolt4BBConfigurationImpl agentConfig = wsConnector.getAgentConfiguration(logContext, wsOrgToken, agentType, "20.4.1.1",configVersion,secretKey,
                Bolt4BBConfigurationImpl.class);
            if(agentConfig == null) {
                logger.error(LogScannerUtils.formatLogMessage(logContext, "SCM scanner from bitbucket Failed to read org agent configuration "));
                return null;
            }
            // A disabled agent configuration sets a global flag in ConfigurationMgr and stops
            // resolution, so later work can see that the activation key is off.
            if (agentConfig.isDisabled()) {
                ConfigurationMgr.setIsActivationKeyDisabled(true);
                return null;
            }
            // For on-prem Bitbucket both the token and the user name come from the agent
            // configuration; the GitLab branch below takes the user name from the request instead.
            accessToken = agentConfig.getPersonalAccessToken();
            userName = agentConfig.getUserName();
        } else if (SupportedAgents.BOLT_4_OP_GITHUB_SCANNER.value().equalsIgnoreCase(requestOrigin)){
            String wsOrgToken;
            if(StringUtils.isNotEmpty(sourceControlScanRequest.getSetupOrgToken())) {
                wsOrgToken = sourceControlScanRequest.getSetupOrgToken();
            } else {
                wsOrgToken = sourceControlScanRequest.getUserOrgToken();
            }
            String agentType = SupportedAgents.BOLT_4_OP_GITHUB_SCANNER.value();
            String configVersion = ConfigurationMgr.getString("bolt.op.conf.Ver");
            Bolt4GitHubConfigurationImpl agentConfig = wsConnector.getAgentConfiguration(logContext, wsOrgToken, agentType, "20.4.1.1", configVersion, secretKey,
                Bolt4GitHubConfigurationImpl.class);
            if(agentConfig == null) {
                logger.error(LogScannerUtils.formatLogMessage(logContext, "SCM scanner for GHE Failed to read agent configuration "));
                return null;
            }
            if (agentConfig.isDisabled()) {
                ConfigurationMgr.setIsActivationKeyDisabled(true);
                return null;
            }
            String jwtToken = JwtAuthentication.generateJwtToken(logContext, agentConfig.getPrivateKey(), agentConfig.getApplicationId());
            // A null JWT is only logged; the token exchange still runs, and the empty-token check
            // below decides whether resolution fails.
            if (jwtToken == null) {
                logger.warn(LogScannerUtils.formatLogMessage(logContext, "JWT token is null"));
            }
            logger.info(LogScannerUtils.formatLogMessage(logContext, "Get GitHub Installation Access Token"));
            // This overload of the exchange takes the API URL from the agent configuration, which
            // is also what callers receive as apiUrl.
            accessToken = gitConnector.getInstallationAccessToken(logContext, agentConfig.getScmApiUrl(), sourceControlScanRequest.getScmInstallationId(), jwtToken);
            userName = sourceControlScanRequest.getUserName();
            apiUrl = agentConfig.getScmApiUrl();
            if (StringUtils.isEmpty(accessToken)) {
              logger.error(LogScannerUtils.formatLogMessage(logContext, "Failed to create GitHub installation token... "));
            return null;
            } else {
                 System.setProperty("GITHUB_COM_TOKEN",accessToken );
            }
            } else if (SupportedAgents.BOLT_4_OP_GITLAB_SCANNER.value().equalsIgnoreCase(requestOrigin)){
            String wsOrgToken;
            if(StringUtils.isNotEmpty(sourceControlScanRequest.getSetupOrgToken())) {
                wsOrgToken = sourceControlScanRequest.getSetupOrgToken();
            } else {
                wsOrgToken = sourceControlScanRequest.getUserOrgToken();
            }
            String agentType = SupportedAgents.BOLT_4_OP_GITLAB_SCANNER.value();
            String configVersion = ConfigurationMgr.getString("bolt.op.conf.Ver");
            Bolt4GitLabConfigurationImpl agentConfig = wsConnector.getAgentConfiguration(logContext, wsOrgToken, agentType, "20.4.1.1",configVersion,secretKey,
                Bolt4GitLabConfigurationImpl.class);
            if(agentConfig == null) {
                logger.error(LogScannerUtils.formatLogMessage(logContext, "SCM scanner from gitlab Failed to read org agent configuration "));
                return null;
            }
            if (agentConfig.isDisabled()) {
                ConfigurationMgr.setIsActivationKeyDisabled(true);
                return null;
            }
            accessToken = agentConfig.getPersonalAccessToken();
            userName = sourceControlScanRequest.getUserName();
        } else if (SupportedAgents.BOLT_4_AZURE_REPOS_SCANNER.value().equalsIgnoreCase(requestOrigin)) {
            String keyVaultUrl = ConfigurationMgr.getString("github.scanner.key.vault.url");
            logger.info(LogScannerUtils.formatLogMessage(logContext, "Get AZDO PAT"));
            // For this origin the key-vault secret named on the request is used directly as the
            // access token, with no exchange step.
            accessToken = this.keyVault.getSecret(keyVaultUrl, sourceControlScanRequest.getSecretName());
            userName = sourceControlScanRequest.getUserName();
            if (StringUtils.isEmpty(accessToken)) {
                logger.error(LogScannerUtils.formatLogMessage(logContext, "Failed to get AZDO PAT... "));
                return null;
            }
        } else if (SupportedAgents.BOLT_4_BITBUCKET_SCANNER.value().equalsIgnoreCase(requestOrigin)) {
            // Empty defaults mean that when no Bitbucket token comes back, resolution falls
            // through to the common tail and returns blank credentials with warnings.
            accessToken = "";
            userName = "";
            try {
                String bbAccessToken = BbJwtHelper.getBBAccessToken(logContext, sourceControlScanRequest, keyVault);
                if(StringUtils.isNotEmpty(bbAccessToken)) {
                    // embed the access token into the clone URL
                    String cloneUrl = sourceControlScanRequest.getCloneUrl();
                    cloneUrl = String.format("https://x-token-auth:%s@%s", bbAccessToken,cloneUrl.split("@")[1]);
                    sourceControlScanRequest.setCloneUrl(cloneUrl);
                    // Returns early with empty strings because authentication now travels in the
                    // rewritten clone URL, so the blank-value warnings below are skipped.
                    return new ScmCredentials("", "", "");
                }
            } catch (Exception e) {
                logger.error(LogScannerUtils.getExceptionErrorMessage(logContext, e, "Could not get AccessKey for bitbucket User"));
                return null;
            }
        } else if (SupportedAgents.MARKETING_SCANNER.value().equalsIgnoreCase(requestOrigin)) {
            accessToken = "";
            userName = "";
        } else {
            accessToken = "";
            userName = sourceControlScanRequest.getAccessToken();
        }
        // Blank values are only logged as warnings; the credentials are still returned, and the
        // connector decides whether they are usable.
        if (StringUtils.isBlank(userName)) {
            logger.warn(LogScannerUtils.formatLogMessage(logContext, "getScmCredentials - userName not found"));
        }
        if (StringUtils.isBlank(accessToken)) {
            logger.warn(LogScannerUtils.formatLogMessage(logContext, "getScmCredentials - accessToken not found"));
        }
        return new ScmCredentials(userName, accessToken, apiUrl);
    }

}
