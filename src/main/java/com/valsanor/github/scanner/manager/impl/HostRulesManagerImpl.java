/*
 * Turns the encrypted host rules and dependency-manager settings files carried by a scan request
 * into plaintext credentials, then passes them on for private-registry handling and pre-step
 * result processing. Each encrypted value is PGP-decrypted with a private key taken from a key
 * vault or from configuration, parsed as a scoped secret, and its value is returned only when the
 * secret's owner and repository scope match the request. readHostRules decrypts the rules and then
 * copies the mapped credentials into the process environment. persistHostRules hands those rules
 * to the shared PrivateRegistriesHandler, and handlePSBResult later gives that same handler a
 * trimmed pre-step result. One handler and one ObjectMapper are shared by all calls on a manager.
 */
package com.valsanor.github.scanner.manager.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.common.results.RepoRes;
import com.valsanor.common.results.ScaRes;
import com.valsanor.common.results.enums.LevelEnum;
import com.valsanor.common.results.enums.StageEnum;
import com.valsanor.github.scanner.connector.keyvault.KeyVault;
import com.valsanor.github.scanner.connector.keyvault.impl.AzureKeyVaultImpl;
import com.valsanor.github.scanner.manager.HostRulesManager;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.SupportedAgents;
import com.valsanor.github.scanner.model.host.rule.DependencyManagerSettingsFileDTO;
import com.valsanor.github.scanner.model.host.rule.EncryptedDTO;
import com.valsanor.github.scanner.model.host.rule.HostRuleDTO;
import com.valsanor.github.scanner.model.host.rule.ScopedSecret;
import com.valsanor.github.scanner.model.queue.PublishResultsMsg;
import com.valsanor.github.scanner.model.queue.ScmPhase;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.TimeUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;
import com.valsanor.github.scanner.utils.cryptography.decryption.PgpDecryption;
import com.valsanor.scanner.registry.PrivateRegistriesHandler;
import com.valsanor.scanner.registry.models.DependencyManagerSettingsFile;
import com.valsanor.scanner.registry.models.HostRule;
import com.valsanor.scanner.registry.models.PMSettings;
import com.valsanor.scanner.registry.models.PSBInfo;
import com.valsanor.scanner.registry.models.PSBResult;
import com.valsanor.scanner.registry.models.PSBStep;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.utils.Pair;

public class HostRulesManagerImpl implements HostRulesManager {
    private static final Logger logger = LoggerFactory.getLogger(HostRulesManagerImpl.class);
    private static final String HOST_RULES_SECRET_NAME_DEFAULT_VALUE = "HostRules";
    /**
     * Caps the total number of failed steps that limitPSBResult keeps across all package managers.
     * It uses the same cap that RepoRes reports as its maximum result count.
     */
    private static final int MAX_PSB_RESULT_SIZE = RepoRes.getMAX_RESULTS_AMOUNT();
    /**
     * Used only in persistHostRules, to record a failed private-registries phase.
     */
    private PublishResultsMsg publishResultsMsg = PublishResultsMsg.getInstance();
    /**
     * Consulted only for the three agent request origins in getHostRulesPrivateKeyAndPassphrase.
     */
    private KeyVault keyVault = new AzureKeyVaultImpl();
    private ObjectMapper objectMapper;
    private PrivateRegistriesHandler privateRegistriesHandler;

    public HostRulesManagerImpl() {
        this.objectMapper = new ObjectMapper();
        // Extra JSON fields in scoped secrets, psb-envs.json and psb-result.json are ignored.
        // Without this setting, one unexpected field would make decryptAndValidate return null and
        // drop the credential.
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The handler is created once per manager. persistHostRules returns this instance and
        // handlePSBResult sets its result, so both calls on one manager act on the same object.
        this.privateRegistriesHandler = new PrivateRegistriesHandler();
    }

    @Override
    public List<HostRule> readHostRules(LogContext logContext, SourceControlScanRequest scanRequest, File projectDir) {
        // Decryption must come first because the environment mapping reads the decrypted password
        // and token. Only rules that survived decryption get their variables set.
        List<HostRule> hostRules = decryptAndValidateHostRules(logContext, scanRequest);
        mapHostRulesEnvVars(logContext, hostRules);
        return hostRules;
    }

    @Override
    public Map<String, PMSettings> readDependencyManagerFiles(LogContext logContext, SourceControlScanRequest scanRequest) {
        Map<String, PMSettings> pmSettingsMap = new HashMap<>();
        // Files are grouped by type. For example, files [npm a, npm b, maven c] yield two keys:
        // npm with pmFiles [a, b] and maven with [c].
        List<DependencyManagerSettingsFile> dependencyManagerSettingsFiles = decryptAndValidateDependencyManagerFiles(logContext, scanRequest);
        for (DependencyManagerSettingsFile dependencyManagerSettingsFile : dependencyManagerSettingsFiles) {
            String pmType = dependencyManagerSettingsFile.getType();
            if (pmSettingsMap.containsKey(pmType)) {
                PMSettings pmSettings = pmSettingsMap.get(pmType);
                pmSettings.getPmFiles().add(dependencyManagerSettingsFile);
            } else {
                PMSettings pmSettings = new PMSettings();
                // The single file is wrapped in an ArrayList because singletonList is immutable,
                // and later files of the same type are appended to this list in the branch above.
                pmSettings.setPmFiles(new ArrayList<>(Collections.singletonList(dependencyManagerSettingsFile)));
                pmSettingsMap.put(pmType, pmSettings);
            }
            // Env vars from every file of one type are merged into a single map. When two files of
            // the same type share a key, the file processed later wins.
            pmSettingsMap.get(pmType).getEnvVars().putAll(dependencyManagerSettingsFile.getEnvVars());
        }
        return pmSettingsMap;
    }

    @Override
    public PrivateRegistriesHandler persistHostRules(LogContext logContext, File directory, SourceControlScanRequest scanRequest, Map<String, String> registryFileToOriginPathHistory, List<HostRule> hostRules) {
        // An empty rule list skips the handler entirely, but the same handler instance is still
        // returned below.
        if (!hostRules.isEmpty()) {
            long startTime = System.currentTimeMillis();
            try {
                privateRegistriesHandler.handlePrivateRegistries(logContext, directory.getAbsolutePath(), hostRules, scanRequest.getRequestOrigin(), registryFileToOriginPathHistory);
            } catch (Exception e) {
                long endTime = System.currentTimeMillis();
                String timeInSeconds = TimeUtils.getTimeDescription(startTime, endTime);
                // The failure is recorded as a phase status carrying the exception message and the
                // elapsed time. The exception is not rethrown, so the caller still receives the
                // handler.
                publishResultsMsg.addPhaseStatus(e.getMessage(), timeInSeconds, 1, ScmPhase.PRIVATE_REGISTRIES);
                logger.error(LogUtils.getExceptionErrorMessage(logContext, e, this.getClass().getName() + " - handlePrivateRegistries - error while handling private registries "));
            } finally {
                // The finally block runs on success and on failure alike, so the duration is
                // always logged. After a failure the elapsed time is computed a second time here.
                long endTime = System.currentTimeMillis();
                String privateRegistryHandlingTime = TimeUtils.getTimeDescription(startTime, endTime);
                logger.info(LogUtils.formatLogMessage(logContext, "Handling private registries took {}"), privateRegistryHandlingTime);
            }
        } else {
            logger.info(LogUtils.formatLogMessage(logContext, "handlePrivateRegistries - No host rules were provided"));
        }
        return privateRegistriesHandler;
    }

    /**
     * Pre-step env vars are applied first, then the results file is checked. The pre-step result
     * is parsed and trimmed only when the ScaRes is not enabled.
     */
    public void handlePSBResult(LogContext logContext, String psbStoreDir, ScaRes scaRes) {
        handlePSBEnvs(logContext, psbStoreDir);
        // A missing results file is recorded as a WARN-level pre-step failure and does not stop
        // the steps that follow.
        ensureResultFile(logContext, scaRes);
        if (!scaRes.isScaResEnabled()) {
            handlePSBResultFile(logContext, psbStoreDir);
        }
    }

    private void handlePSBEnvs(LogContext logContext, String psbStoreDir) {
        // Each key and value in this file becomes a system property under a fixed prefix. For
        // example, {"FOO":"bar"} sets SCANNER_CUSTOM_PROP_FOO to bar.
        File psbEnvsJson = new File(psbStoreDir, "psb-envs.json");
        Map<String, String> psbEnvs = new HashMap<>();
        try {
            if (psbEnvsJson.exists()) {
                psbEnvs = objectMapper.readValue(psbEnvsJson, new TypeReference<Map<String, String>>() {
                });
            } else {
                logger.debug(LogScannerUtils.formatLogMessage(logContext, "handlePSBResult - no env file to handle"));
            }
            // Jackson returns null for a file whose whole content is the JSON literal null, so
            // this check guards that case. An absent file leaves the empty map, and no properties
            // are set.
            if (psbEnvs != null) {
                for (Map.Entry<String, String> env : psbEnvs.entrySet()) {
                    System.setProperty("SCANNER_CUSTOM_PROP_" + env.getKey(), env.getValue());
                }
            }
        } catch (Exception e) {
            // Any read or parse error is logged and swallowed. If System.setProperty fails
            // partway, for instance on a null value, the properties set before that failure stay
            // set.
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, this.getClass().getName() + " - handlePSBEnvs - error while reading psb-envs.json"));
        }
    }

    private void ensureResultFile(LogContext logContext, ScaRes scaRes) {
        String resFile = scaRes.getResFile();
        if (!new File(resFile).exists()) {
            logger.error(LogScannerUtils.formatLogMessage(logContext, "handlePSBResult - {} not found"), resFile);
            scaRes.addScmFailure(StageEnum.PRE_STEP, LevelEnum.WARN, "The pre-step results file was not found", 0);
        }
    }

    private void handlePSBResultFile(LogContext logContext, String psbStoreDir) {
        // This writer is used only to serialise the parsed result into the debug log line.
        ObjectWriter writer = new ObjectMapper().writer();
        // This empty default is what gets trimmed and handed to the handler when the file is
        // absent or cannot be parsed.
        PSBResult psbResult = new PSBResult();
        File psbResJson = new File(psbStoreDir, "psb-result.json");
        try {
            if (psbResJson.exists()) {
                psbResult = objectMapper.readValue(psbResJson, PSBResult.class);
                logger.debug(LogScannerUtils.formatLogMessage(logContext, "PSB_RESULT_JSON=" + writer.writeValueAsString(psbResult)));
            } else {
                logger.info(LogScannerUtils.formatLogMessage(logContext, "handlePSBResult - psb-result file not present"));
            }
        } catch (Exception e) {
            // A parse failure is logged with the file path only, not the exception. psbResult
            // keeps the empty default in that case.
            logger.error(LogScannerUtils.formatLogMessage(logContext, "handlePSBResult - error while parsing {}"), psbResJson);
        }
        // Trimming happens before the handler sees the result, so the handler only ever holds the
        // limited list.
        limitPSBResult(logContext, psbResult);
        privateRegistriesHandler.setPsbResult(psbResult);
    }

    // Keeps only failed steps, up to MAX_PSB_RESULT_SIZE in total across all package managers
    private void limitPSBResult(LogContext logContext, PSBResult psbResult) {
        List<PSBInfo> newResMap = new ArrayList<>();
        // The counter is a short compared against an int cap. It is threaded through
        // fillLimitedPSBResult by return value.
        short counter = 0;
        for (PSBInfo origRes : psbResult.getResult()) {
            if (counter >= MAX_PSB_RESULT_SIZE) {
                break;
            }
            // Each copy keeps the package manager and tags but starts with fresh, empty
            // connectivity, registry-config and pre-step lists.
            PSBInfo newRes = new PSBInfo(origRes.getPm(), origRes.getTags(),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            counter = fillLimitedPSBResult(logContext, origRes.getConnectivity(), newRes.getConnectivity(), counter, newResMap, newRes);
            // fillLimitedPSBResult appends newRes itself only when it meets a failed step beyond
            // the cap. A last element identical to newRes therefore means the limit was hit, and
            // breaking here keeps the entry from being added twice. Example with a cap of 3: the
            // first manager has 2 failed connectivity steps and is added whole. The second manager
            // has 2 failed registry steps; its first is kept (counter 3), and its second adds the
            // entry and breaks, giving 2 entries and 3 steps.
            if (!newResMap.isEmpty() && newResMap.get(newResMap.size() - 1) == newRes) {
                break;
            }
            // The same limit check is repeated after registry-config steps and again after
            // pre-step steps, so the lists are scanned in that order.
            counter = fillLimitedPSBResult(logContext, origRes.getRegistryConfig(), newRes.getRegistryConfig(), counter, newResMap, newRes);
            if (!newResMap.isEmpty() && newResMap.get(newResMap.size() - 1) == newRes) {
                break;
            }
            counter = fillLimitedPSBResult(logContext, origRes.getPreStep(), newRes.getPreStep(), counter, newResMap, newRes);
            if (!newResMap.isEmpty() && newResMap.get(newResMap.size() - 1) == newRes) {
                break;
            }
            // An entry is added here when all three step lists were scanned without meeting a
            // failed step beyond the limit. An entry whose package manager has no failures is still added, with empty
            // step lists.
            newResMap.add(newRes);
        }
        psbResult.setResult(newResMap);
    }

    /**
     * The updated counter is returned because the short argument is passed by value. The caller
     * must use the return value to carry the count forward.
     */
    private short fillLimitedPSBResult(LogContext logContext, List<PSBStep> origSteps, List<PSBStep> newSteps, short counter, List<PSBInfo> newResMap, PSBInfo newRes) {
        for (PSBStep origStep : origSteps) {
            // Successful steps are dropped and do not count toward the cap.
            if (origStep.isSuccess()) {
                continue;
            }
            if (counter < MAX_PSB_RESULT_SIZE) {
                // The copy is stored with success set to false, matching the filter above. It
                // keeps the ref, error type and message.
                newSteps.add(new PSBStep(false, origStep.getRef(), origStep.getErrorType(), origStep.getErrorMessage()));
                counter++;
            } else {
                logger.warn(LogScannerUtils.formatLogMessage(logContext, "The number of PSB results is more than {}, taking only the first {} results"), MAX_PSB_RESULT_SIZE, MAX_PSB_RESULT_SIZE);
                // When the cap is reached, the partially filled entry is appended so the failed
                // steps already copied into it are kept. The caller spots this by identity and
                // stops.
                newResMap.add(newRes);
                return counter;
            }
        }
        return counter;
    }

    /**
     * readDependencyManagerFiles reaches decryption through this method. Both this method and
     * decryptAndValidateHostRules share the same key lookup and per-value decrypt-and-scope check.
     */
    public List<DependencyManagerSettingsFile> decryptAndValidateDependencyManagerFiles(LogContext logContext, SourceControlScanRequest scanRequest) {
        List<DependencyManagerSettingsFileDTO> encryptedDependencyManagerFiles = scanRequest.getDependencyManagerFiles();
        List<DependencyManagerSettingsFile> decryptedDependencyManagerFiles = new ArrayList<>();
        // When the request carries no files, no key lookup is made and an empty list is returned.
        if (encryptedDependencyManagerFiles == null) {
            return decryptedDependencyManagerFiles;
        }
        Pair<String, String> privateKeyAndPassphrase = getHostRulesPrivateKeyAndPassphrase(logContext, scanRequest);
        // Without a private key, every file is dropped, including files that carry no env vars at
        // all.
        if (privateKeyAndPassphrase == null || privateKeyAndPassphrase.getKey() == null) {
            return decryptedDependencyManagerFiles;
        }
        String privateKey = privateKeyAndPassphrase.getKey();
        String passphrase = privateKeyAndPassphrase.getValue();
        int totalEnvVars = 0;
        int decryptedEnvVars = 0;
        for (DependencyManagerSettingsFileDTO dependencyManagerFileDto : encryptedDependencyManagerFiles) {
            DependencyManagerSettingsFile dependencyManagerFile = new DependencyManagerSettingsFile();
            dependencyManagerFile.setName(dependencyManagerFileDto.getName());
            dependencyManagerFile.setType(dependencyManagerFileDto.getType());
            dependencyManagerFile.setContent(dependencyManagerFileDto.getContent());
            // Each result gets a fresh map, so a file without env vars still has a non-null map
            // for the merge in readDependencyManagerFiles.
            dependencyManagerFile.setEnvVars(new HashMap<>());
            if (dependencyManagerFileDto.getEnvVars() != null) {
                for (Map.Entry<String, String> envVar : dependencyManagerFileDto.getEnvVars().entrySet()) {
                    totalEnvVars++;
                    // Each env var value is decrypted and scope-checked on its own. A value that
                    // fails is left out, but the file itself is kept.
                    String decryptedValue = decryptAndValidate(logContext, scanRequest, envVar.getValue(), privateKey, passphrase);
                    if (decryptedValue != null) {
                        decryptedEnvVars++;
                        dependencyManagerFile.getEnvVars().put(envVar.getKey(), decryptedValue);
                    } else {
                        logger.warn(LogScannerUtils.formatLogMessage(logContext, "Failed to decrypt env var: " + envVar.getKey()));
                    }
                }
            }
            // The file is added whatever happened to its env vars. The totals logged below count
            // attempts against successes.
            decryptedDependencyManagerFiles.add(dependencyManagerFile);
        }
        logger.info(LogScannerUtils.formatLogMessage(logContext, "Total dependency manager settings files: " + decryptedDependencyManagerFiles.size() + ", encrypted env vars: " + totalEnvVars + ", decrypted env vars: " + decryptedEnvVars));
        return decryptedDependencyManagerFiles;
    }

    private List<HostRule> decryptAndValidateHostRules(LogContext logContext, SourceControlScanRequest scanRequest) {
        List<HostRuleDTO> encryptedHostRules = scanRequest.getHostRules();
        List<HostRule> decryptedHostRules = new ArrayList<>();
        // A null list returns an empty result without fetching a key.
        if (encryptedHostRules == null) {
            return decryptedHostRules;
        }
        Pair<String, String> privateKeyAndPassphrase = getHostRulesPrivateKeyAndPassphrase(logContext, scanRequest);
        // With no key available, every rule is dropped, including rules with plaintext credentials
        // that the fallback below would otherwise accept.
        if (privateKeyAndPassphrase == null || privateKeyAndPassphrase.getKey() == null) {
            return decryptedHostRules;
        }
        String privateKey = privateKeyAndPassphrase.getKey();
        String passphrase = privateKeyAndPassphrase.getValue();
        for (HostRuleDTO hostRuleDto : encryptedHostRules) {
            HostRule hostRule = new HostRule();
            hostRule.setHostType(hostRuleDto.getHostType());
            hostRule.setHostRegistryType(hostRuleDto.getHostRegistryType());
            hostRule.setMatchHost(hostRuleDto.getMatchHost());
            hostRule.setUserName(hostRuleDto.getUserName());
            hostRule.setSourceName(hostRuleDto.getSourceName());
            hostRule.setEnvVariablesMapping(hostRuleDto.getEnvVariablesMapping());
            // A rule is kept in three cases: its encrypted credential decrypts and matches scope,
            // it has no encrypted block at all, or decryption fails but a plaintext password or
            // token is non-blank. A rule with none of these is dropped from the result.
            if (decryptAndValidateHostRule(logContext, scanRequest, hostRule, hostRuleDto.getEncrypted(), privateKey, passphrase)) {
                decryptedHostRules.add(hostRule);
            } else if (StringUtils.isNotBlank(hostRuleDto.getPassword()) || StringUtils.isNotBlank(hostRuleDto.getToken())) {
                hostRule.setPassword(hostRuleDto.getPassword());
                hostRule.setToken(hostRuleDto.getToken());
                decryptedHostRules.add(hostRule);
            }
            // Secrets are decrypted even for a rule that was not added above. Those results are
            // set on a rule that never reaches the returned list.
            if (hostRuleDto.getEncrypted() != null && hostRuleDto.getEncrypted().getSecrets() != null) {
                decryptAndValidateHostRuleSecrets(logContext, scanRequest, hostRule, hostRuleDto.getEncrypted().getSecrets(), privateKey, passphrase);
            }
        }
        logger.info(LogScannerUtils.formatLogMessage(logContext, "Encrypted host rules: " + encryptedHostRules.size() + ", decrypted host rules: " + decryptedHostRules.size()));
        return decryptedHostRules;
    }

    /**
     * The password is preferred over the token, so when both are present only the password is
     * decrypted. A null encrypted block returns true and leaves the rule's password and token
     * unset.
     */
    private boolean decryptAndValidateHostRule(LogContext logContext, SourceControlScanRequest scanRequest, HostRule hostRule, EncryptedDTO encryptedDTO, String privateKey, String passphrase) {
        if (encryptedDTO != null) {
            if (StringUtils.isNotEmpty(encryptedDTO.getPassword())) {
                String decrypted = decryptAndValidate(logContext, scanRequest, encryptedDTO.getPassword(), privateKey, passphrase);
                if (decrypted == null) {
                    return false;
                }
                hostRule.setPassword(decrypted);
            } else if (StringUtils.isNotEmpty(encryptedDTO.getToken())) {
                String decrypted = decryptAndValidate(logContext, scanRequest, encryptedDTO.getToken(), privateKey, passphrase);
                if (decrypted == null) {
                    return false;
                }
                hostRule.setToken(decrypted);
            } else {
                // An encrypted block with neither a password nor a token counts as a failure,
                // which lets the caller fall back to plaintext credentials.
                return false;
            }
        }
        return true;
    }

    private void decryptAndValidateHostRuleSecrets(LogContext logContext, SourceControlScanRequest scanRequest, HostRule hostRule, Map<String, String> encryptedSecrets, String privateKey, String passphrase) {
        Map<String, String> secretsMap = new HashMap<>();
        for (Map.Entry<String, String> encrypted : encryptedSecrets.entrySet()) {
            String decrypted = decryptAndValidate(logContext, scanRequest, encrypted.getValue(), privateKey, passphrase);
            if (decrypted != null) {
                secretsMap.put(encrypted.getKey(), decrypted);
            }
        }
        // The secrets are replaced only when at least one of them decrypted. If none did, any
        // secrets already on the rule stay as they were.
        if (secretsMap != null && (!secretsMap.isEmpty())) {
            hostRule.setSecrets(secretsMap);
        }
    }

    private String decryptAndValidate(LogContext logContext, SourceControlScanRequest scanRequest, String encryptedText, String privateKey, String passphrase) {
        // A null return from PGP decryption means the value could not be decrypted with this key
        // and passphrase.
        String decryptedVal = PgpDecryption.decryptByPgp(logContext, privateKey, passphrase, encryptedText);
        if (decryptedVal == null) {
            logger.error(LogScannerUtils.formatLogMessage(logContext, "Failed to decrypt host rule data"));
            return null;
        }
        try {
            // The plaintext must itself be JSON for a ScopedSecret. getO and getR are matched
            // against the request, and getV is returned only on a match.
            ScopedSecret scopedSecret = objectMapper.readValue(decryptedVal, ScopedSecret.class);
            boolean matchOwnerOrRepository = matchOwnerOrRepository(logContext, scopedSecret.getO(), scopedSecret.getR(),
                scanRequest.getOwner(), scanRequest.getRepository(), scanRequest.getCollectionName(), scanRequest.getRequestOrigin());
            // A scope mismatch returns null, just like a decryption or parse failure, so callers
            // cannot tell these cases apart.
            return matchOwnerOrRepository ? scopedSecret.getV() : null;
        } catch (Exception ex) {
            logger.error(LogScannerUtils.formatLogMessage(logContext, "Failed to parse decrypted data {}"), ex);
            return null;
        }
    }

    private boolean matchOwnerOrRepository(LogContext logContext, String decryptedOwner, String decryptedRepo,
                                           String scanRequestOwner, String repository, String collection, String requestOrigin) {
        boolean matchedOwner = false, matchRepo = false;
        String[] orgs = decryptedOwner.split(",");
        for (String org : orgs) {
            if (org.trim().contains("/") && SupportedAgents.BOLT_4_AZURE_REPOS_SCANNER.value().equalsIgnoreCase(requestOrigin)) {
                // The limit of 2 splits only at the first slash. So "c/a/b" gives collection "c"
                // and owner "a/b", which then has to equal the request owner.
                String[] orgParts = org.trim().split("/", 2);
                String decryptedCollection = orgParts[0];
                String decryptedOwnerName = orgParts[1];
                if (decryptedCollection.trim().equalsIgnoreCase(collection) && (decryptedOwnerName.trim().equalsIgnoreCase(scanRequestOwner) || decryptedOwnerName.trim().equalsIgnoreCase("*"))) {
                    matchedOwner = true;
                    break;
                }
            } else if (org.trim().equalsIgnoreCase(scanRequestOwner)) {
                matchedOwner = true;
                break;
            }
        }
        // A failed owner match returns false, and the repository scope is never examined.
        if (!matchedOwner) {
            logger.warn(LogScannerUtils.formatLogMessage(logContext, "Host rule secret did not match repo owner: " + decryptedOwner));
        } else if (StringUtils.isNotEmpty(decryptedRepo)) {
            // A non-empty repository scope narrows the owner match further. One comma-separated
            // entry must equal the repository name, ignoring case and surrounding spaces.
            String[] repos = decryptedRepo.split(",");
            for (String repo : repos) {
                if (repo.trim().equalsIgnoreCase(repository)) {
                    matchRepo = true;
                    break;
                }
            }
            if (!matchRepo) {
                logger.warn(LogScannerUtils.formatLogMessage(logContext, "Host rule secret did not match repo name: " + decryptedRepo));
            }
            return matchRepo;
        }
        // Reached on an owner mismatch, which gives false, or on an owner match with an empty
        // repository scope, which gives true.
        return matchedOwner;
    }

    private Pair<String, String> getHostRulesPrivateKeyAndPassphrase(LogContext logContext, SourceControlScanRequest scanRequest) {
        String privateKey;
        String passphrase = null;
        // For the three agent origins, the key comes from the key vault named in configuration,
        // with the secret name defaulting to "HostRules", and the passphrase stays null. Every
        // other origin reads the key and passphrase from configuration.
        if (SupportedAgents.BOLT_4_GITHUB_SCANNER.value().equalsIgnoreCase(scanRequest.getRequestOrigin())
            || SupportedAgents.BOLT_4_AZURE_REPOS_SCANNER.value().equalsIgnoreCase(scanRequest.getRequestOrigin())
            || SupportedAgents.BOLT_4_BITBUCKET_SCANNER.value().equalsIgnoreCase(scanRequest.getRequestOrigin())) {
            String keyVaultUrl = ConfigurationMgr.getString("github.scanner.key.vault.url");
            String secretName = ConfigurationMgr.getString("github.scanner.host.rules.secret.name",
                HOST_RULES_SECRET_NAME_DEFAULT_VALUE);
            privateKey = keyVault.getSecret(keyVaultUrl, secretName);
        } else {
            privateKey = ConfigurationMgr.getString("ws.host.rules.private.key");
            // An inline key in configuration takes precedence. The file path is consulted only
            // when that key is blank.
            if (StringUtils.isBlank(privateKey)) {
                logger.info(LogScannerUtils.formatLogMessage(logContext, "No private key provided (ws.host.rules.private.key). Trying to get by file path..."));
                String privateKeyFilePath = ConfigurationMgr.getString("ws.host.rules.private.key.file.path");
                if (StringUtils.isBlank(privateKeyFilePath)) {
                    logger.error(LogScannerUtils.formatLogMessage(logContext, "No private key file path provided (ws.host.rules.private.key.file.path)"));
                    return null;
                }
                try {
                    Path keyPath = Paths.get(privateKeyFilePath).toAbsolutePath();
                    if (!Files.exists(keyPath)) {
                        logger.error(LogScannerUtils.formatLogMessage(logContext, "Invalid key path: " + keyPath));
                        return null;
                    }
                    // Without a charset argument, the key bytes are decoded with the platform
                    // default charset.
                    privateKey = new String(Files.readAllBytes(keyPath));
                } catch (Exception ex) {
                    logger.error(LogScannerUtils.formatLogMessage(logContext, "Failed to read private key from file: {} - {}"), privateKeyFilePath, ex);
                    return null;
                }
            }
            // The passphrase is read even when the key came from a file. It may be null, and it is
            // passed to PGP decryption as is.
            passphrase = ConfigurationMgr.getString("ws.host.rules.passphrase");
        }
        // The key can still be null here, for instance from the vault. Both decrypt methods treat
        // a null key like a missing pair and return an empty list.
        return new Pair<>(privateKey, passphrase);
    }

    /**
     * Each mapping pairs a credential field name with the name of an environment variable to
     * receive it. For example, {"token":"NPM_TOKEN"} sets NPM_TOKEN to the rule's decrypted token.
     */
    private void mapHostRulesEnvVars(LogContext logContext, List<HostRule> hostRules) {
        for (HostRule hostRule : hostRules) {
            Map<String, String> envVariablesMapping = hostRule.getEnvVariablesMapping();
            if (envVariablesMapping != null) {
                for (Map.Entry<String, String> envVariable : envVariablesMapping.entrySet()) {
                    String variableKey = envVariable.getKey();
                    String variableValue = null;
                    // Three field names are recognised: username, with two spellings, plus
                    // password and token. Any other key leaves the value null.
                    switch (variableKey) {
                        case "username":
                        case "userName":
                            variableValue = hostRule.getUserName();
                            break;
                        case "password":
                            variableValue = hostRule.getPassword();
                            break;
                        case "token":
                            variableValue = hostRule.getToken();
                            break;
                    }
                    // A recognised key whose credential field is null also lands in the else
                    // branch and is logged with the same unsupported-key message.
                    if (variableValue != null) {
                        String envVariableName = envVariable.getValue();
                        logger.info("Trying to add the credential environment variable {}", envVariableName);
                        setEnvironmentVariable(logContext, envVariableName, variableValue);
                    } else {
                        logger.warn(LogUtils.formatLogMessage(logContext, "the envVariablesMapping key \"{}\" is not supported"), variableKey);
                    }
                }
            }
        }
    }

    // Writes into the backing map of the unmodifiable System.getenv() view via reflection
    private void setEnvironmentVariable(LogContext logContext, String key, String value) {
        try {
            Map<String, String> env = System.getenv();
            // If the environment view's class has no field named "m", or reflective access is
            // refused, the exception is caught and only logged, and the variable stays unset.
            Field field = env.getClass().getDeclaredField("m");
            field.setAccessible(true);
            ((Map<String, String>) field.get(env)).put(key, value);
        } catch (Exception e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, HostRulesManagerImpl.class.getName() + "failed to set the credential environment variable {}"), key);
        }
    }

}
