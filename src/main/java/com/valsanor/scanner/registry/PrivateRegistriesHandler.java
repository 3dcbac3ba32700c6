/*
 * Injects private-registry host rules into build-tool settings for a scan and later undoes those
 * changes. handlePrivateRegistries groups the rules by host type and files each group under the
 * levels its handler supports. It then runs three passes in order: registry files found next to
 * project manifests, global registry files, and environment variables. Before editing a file, the
 * code may copy it to a sibling "_origin" backup, and it records files it creates with a null
 * value; both go in one shared history map. restorePrivateRegistriesFiles walks that map to copy
 * backups back and delete created files. setRegistryFilesToRestore can also fill the map from
 * earlier scan results.
 */
package com.valsanor.scanner.registry;

import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.common.results.enums.StageEnum;
import com.valsanor.common.results.enums.ToolEnum;
import com.valsanor.common.results.scaResultsDTO.ScaResObjDTO;
import com.valsanor.common.results.scaResultsDTO.ScaResultsDTO;
import com.valsanor.scanner.registry.models.HostRule;
import com.valsanor.scanner.registry.models.PSBResult;
import com.valsanor.scanner.registry.scanners.FilesScanner;
import com.valsanor.scanner.registry.utils.registryHandlers.PrivateRegistryFileHandler;
import com.valsanor.scanner.registry.utils.registryHandlers.go.GoPrivateRegistryHandler;
import com.valsanor.scanner.registry.utils.registryHandlers.gradle.GradlePrivateRegistryHandler;
import com.valsanor.scanner.registry.utils.registryHandlers.sbt.SbtPrivateRegistryHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The history map lives on the instance and accumulates across calls. The instance that edits or
 * seeds the files must be the one that restores them, and nothing in the class clears the map.
 */
public class PrivateRegistriesHandler {
    private static final Logger logger = LoggerFactory.getLogger(PrivateRegistriesHandler.class);
    @Getter
    @Setter
    private PSBResult psbResult;
    //    values are the origin registry files and can be null in case a new file was created(registry file that didn't exist).
    private final Map<String, String> registryFileToOriginPathHistory = new HashMap<>();

    /**
     * The caller's history is merged in first. Any path it already holds is not backed up again,
     * because copyOriginRegistryFile returns early for known keys. The three level keys always
     * exist in the grouping result, so each get below returns a map, though that map may be empty.
     */
    public void handlePrivateRegistries(LogContext logContext, String projectFolder, List<HostRule> hostRules,
                                        String requestOrigin, Map<String, String> registryFileToOriginPathHistory) throws Exception {
        this.registryFileToOriginPathHistory.putAll(registryFileToOriginPathHistory);
        Map<String, Map<String, List<HostRule>>> resolverTypeToHostRules = mapHostRulesToResolversTypes(hostRules);
        handleResolversWithLocalRegistryFiles(logContext, projectFolder,
                resolverTypeToHostRules.get("projectLevel"),  requestOrigin);
        handleResolversWithGlobalRegistryFiles(logContext, projectFolder,
                resolverTypeToHostRules.get("systemLevel"), requestOrigin);
        handleEnvVariableRegistryCredentials(logContext, projectFolder,
                resolverTypeToHostRules.get("envVariableLevel"));
    }

    /**
     * Each key is a path that was edited or created. A null value means the file did not exist
     * before, so it is deleted. Otherwise the value is the backup path. For example, "/a/conf"
     * mapped to "/a/conf_origin" copies the backup over "/a/conf" and then deletes
     * "/a/conf_origin".
     */
    public void restorePrivateRegistriesFiles(LogContext logContext) throws Exception {
        try{
            for (Map.Entry<String, String> registryFilePath : registryFileToOriginPathHistory.entrySet()) {
                String originFile = registryFilePath.getValue();
                String newFile = registryFilePath.getKey();
                // A null value marks a file this class created, so restoring means removing it if
                // it is still there.
                if (originFile == null){
                    File registryFile = new File(newFile);
                    if (registryFile.exists()) {
                        FileUtils.forceDelete(registryFile);
                    }
                    continue;
                }
                File registryFile = new File(originFile);
                // Without the backup there is nothing to restore from, so the edited file is left
                // as it is. This also covers a second restore call, after the backup was already
                // deleted.
                if (registryFile.exists()) {
                    // The copy runs before the delete, so if the copy throws, the backup is still
                    // on disk and the exception goes to the catch below.
                    Files.copy(Paths.get(originFile), Paths.get(newFile), StandardCopyOption.REPLACE_EXISTING);
                    FileUtils.forceDelete(registryFile);
                }
            }
        } catch (Exception e){
            // Errors are logged rather than rethrown, so a restore failure does not propagate from
            // this method's body.
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, getClass().getName() +" - restorePrivateRegistriesFiles - " +
                    "error while handling private registries "));
        }

    }

    /**
     * Groups host rules by host type, then files each group under every level its handler
     * supports. Host types with no handler are logged and dropped from every level.
     */
    private Map<String, Map<String, List<HostRule>>> mapHostRulesToResolversTypes(List<HostRule> hostRules){
        // All three levels are seeded up front, even when empty, so the handle methods can call
        // isEmpty on them without a null check.
        Map<String, Map<String, List<HostRule>>> resolutionTypeToResolversHostRules = new HashMap<>();
        resolutionTypeToResolversHostRules.put("systemLevel", new HashMap<>());
        resolutionTypeToResolversHostRules.put("projectLevel", new HashMap<>());
        resolutionTypeToResolversHostRules.put("envVariableLevel", new HashMap<>());
        Map<String, List<HostRule>> hostRulesTypes = new HashMap<>();
        // Rules are grouped by host type and keep their input order within each type. For example,
        // rules typed go, gradle, go give a "go" list of two and a "gradle" list of one.
        for (HostRule hostRule : hostRules){
            String hostType = hostRule.getHostType();
            if (hostRulesTypes.containsKey(hostType)){
                List<HostRule> hostRulesList = hostRulesTypes.get(hostType);
                hostRulesList.add(hostRule);
            }
            else{
                List<HostRule> hostRulesList = new LinkedList<>();
                hostRulesList.add(hostRule);
                hostRulesTypes.put(hostType, hostRulesList);
            }
        }
        // One host type can be filed under several levels if its handler reports more than one. In
        // that case the same list object is shared by each level's map.
        for (Map.Entry<String, List<HostRule>> hostRuleTypeEntity : hostRulesTypes.entrySet()){
            String resolverType = hostRuleTypeEntity.getKey();
            PrivateRegistryFileHandler resolverHandler = getResolverPrivateRegistryHandler(resolverType);
            if (resolverHandler != null){
                if (resolverHandler.isSystemLevelRegistryFile()){
                    Map<String, List<HostRule>> resolverToHostRulesMap = resolutionTypeToResolversHostRules.get("systemLevel");
                    resolverToHostRulesMap.put(resolverType, hostRuleTypeEntity.getValue());
                }
                if (resolverHandler.isProjectLevelRegistryFile()){
                    Map<String, List<HostRule>> resolverToHostRulesMap = resolutionTypeToResolversHostRules.get("projectLevel");
                    resolverToHostRulesMap.put(resolverType, hostRuleTypeEntity.getValue());
                }
                if (resolverHandler.isEnvVariableRegistryCredentials()){
                    Map<String, List<HostRule>> resolverToHostRulesMap = resolutionTypeToResolversHostRules.get("envVariableLevel");
                    resolverToHostRulesMap.put(resolverType, hostRuleTypeEntity.getValue());
                }
            }
            else {
                logger.warn("No private registry handler for the host type {}, its host rules are skipped", resolverType);
            }
        }
        return resolutionTypeToResolversHostRules;
    }

    /**
     * Scans the project once for the manifests of all project-level resolvers. It pairs each
     * manifest with an existing registry file or with none, then edits or creates files
     * accordingly.
     */
    private void handleResolversWithLocalRegistryFiles(LogContext logContext, String projectFolder,
                                                       Map<String, List<HostRule>> resolverTypeToHostRules, String requestOrigin) {
        // This is a non-empty map from the grouping step. A null map here would throw.
        if (resolverTypeToHostRules.isEmpty()) {
            logger.info(LogUtils.formatLogMessage(logContext, "No resolver with local registry handling was found"));
            return;
        }
        FilesScanner filesScanner = new FilesScanner();
        ArrayList<String> includes = new ArrayList<>();
        ArrayList<String> excludes = new ArrayList<>();
        // Every handler appends its patterns to the same two lists, so a single scan covers all
        // project-level resolvers at once.
        prepareFullIncludesExcludes(resolverTypeToHostRules, includes, excludes);
        Map<String, Map<String, String>> manifestFilesTypes = mapLocalManifestsFilesToRegistryFiles
                (logContext, projectFolder, includes, excludes, resolverTypeToHostRules.keySet(),filesScanner);
        editCreateLocalRegistryFiles(logContext, resolverTypeToHostRules, manifestFilesTypes, requestOrigin);
    }

    private void handleResolversWithGlobalRegistryFiles(LogContext logContext, String projectFolder,
                                                       Map<String, List<HostRule>> resolverTypeToGlobalHostRules, String requestOrigin) {
        if (resolverTypeToGlobalHostRules.isEmpty()) {
            logger.info(LogUtils.formatLogMessage(logContext, "No resolver with global registry handling was found"));
            return;
        }
        editCreateGlobalRegistryFiles(logContext, projectFolder, resolverTypeToGlobalHostRules, requestOrigin);
    }

    private void handleEnvVariableRegistryCredentials(LogContext logContext, String projectFolder,
                                                      Map<String, List<HostRule>> envVariableResolverTypeToHostRules) {
        if (envVariableResolverTypeToHostRules.isEmpty()) {
            logger.info(LogUtils.formatLogMessage(logContext, "No resolver with environment variables credentials " +
                    "handling was found"));
            return;
        }
        editCreateEnvVariables(logContext, projectFolder, envVariableResolverTypeToHostRules);
    }

    /**
     * Here getGlobalRegistryObject(false) supplies environment variable names, not file paths.
     * Whether each one is edited or created depends on whether the current process environment
     * holds it at this moment. No history entry is written, so a restore does not touch these
     * variables.
     */
    private void editCreateEnvVariables(LogContext logContext, String projectFolder,
                                        Map<String, List<HostRule>> envVariableResolverTypeToHostRules) {
        for (String resolverType : envVariableResolverTypeToHostRules.keySet()) {
            PrivateRegistryFileHandler privateRegistryHandler = getResolverPrivateRegistryHandler(resolverType);
            if (privateRegistryHandler != null) {
                List<HostRule> hostRules = envVariableResolverTypeToHostRules.get(resolverType);
                List<String> envVariables = privateRegistryHandler.getGlobalRegistryObject(false);
                // System.getenv gives a read-only view of this process's environment, taken when
                // the check runs.
                Map<String, String> systemEnvVariables = System.getenv();
                for (String envVariable : envVariables) {
                    if (systemEnvVariables.containsKey(envVariable)) {
                        logger.debug(LogUtils.formatLogMessage(logContext, "Environment variable '{}' is already configured," +
                                " editing it."), envVariable);
                        privateRegistryHandler.editRegistryObject(logContext, envVariable, hostRules);
                    } else {
                        logger.debug(LogUtils.formatLogMessage(logContext, "Environment variable '{}' is not configured," +
                                " creating it."), envVariable);
                        privateRegistryHandler.createRegistryObject(logContext, envVariable, hostRules);
                    }
                }
            }
        }
    }

    /**
     * With true, getGlobalRegistryObject supplies global registry file paths. Each path is backed
     * up and edited if present, or created if missing.
     */
    private void editCreateGlobalRegistryFiles(LogContext logContext, String projectFolder,
                                              Map<String, List<HostRule>> resolverTypeToGlobalHostRules, String requestOrigin) {
        for (String resolverType : resolverTypeToGlobalHostRules.keySet()) {
            PrivateRegistryFileHandler privateRegistryHandler = getResolverPrivateRegistryHandler(resolverType);
            if (privateRegistryHandler != null) {
                List<String> globalRegistryObjects = privateRegistryHandler.getGlobalRegistryObject(true);

                if (!globalRegistryObjects.isEmpty()) {
                    for (String globalRegistryFile : globalRegistryObjects) {
                        // An existing file is always backed up before the edit, because isGlobal
                        // is true. This way the original content survives for a later restore.
                        if (new File(globalRegistryFile).exists()) {
                            logger.debug(LogUtils.formatLogMessage(logContext, "Found global registry file at {} " +
                                    "for {} resolver. editing it."), globalRegistryFile, resolverType);
                            copyOriginRegistryFile(logContext, requestOrigin, globalRegistryFile, true);
                            privateRegistryHandler.editRegistryObject(logContext, globalRegistryFile,
                                    resolverTypeToGlobalHostRules.get(resolverType));
                        }
                        else {
                            // For a missing file, createRegistryObject runs once for each entry
                            // from getRegistryFileType(null). Each call uses the same global path,
                            // which is then recorded with null so that a restore deletes it.
                            List<String> registryFileSuffixes = privateRegistryHandler.
                                    getRegistryFileType(null);
                            for (String registryFileSuffix : registryFileSuffixes) {
                                logger.debug(LogUtils.formatLogMessage(logContext, "No global registry file was found at" +
                                                " {} for {} resolver. creating a new {} registry file."),
                                        globalRegistryFile, resolverType, registryFileSuffix);
                                privateRegistryHandler.createRegistryObject(logContext, globalRegistryFile,
                                        resolverTypeToGlobalHostRules.get(resolverType));
                                registryFileToOriginPathHistory.put(globalRegistryFile, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The inner map goes from an absolute manifest path to the registry file found next to it. A
     * null value there means no registry file was found, so new ones are created in the manifest's
     * folder.
     */
    private void editCreateLocalRegistryFiles(LogContext logContext,
                                              Map<String, List<HostRule>> hostRulesTypes,
                                              Map<String, Map<String, String>> manifestFilesTypes, String requestOrigin)
    {
        for (String resolverType : manifestFilesTypes.keySet()) {
            PrivateRegistryFileHandler privateRegistryHandler = getResolverPrivateRegistryHandler(resolverType);
            if (privateRegistryHandler != null) {
                Map<String, String> manifestsFilesMap = manifestFilesTypes.get(resolverType);
                for (String manifestFile : manifestsFilesMap.keySet()) {
                    String registryFile = manifestsFilesMap.get(manifestFile);
                    // Manifest keys were joined with the project folder, so the parent is the
                    // manifest's own folder. For example, "/p/sub/build.gradle" gives "/p/sub".
                    String manifestFileFolder = Paths.get(manifestFile).getParent().toString();
                    if (registryFile != null) {
                        logger.debug(LogUtils.formatLogMessage(logContext, "Found local registry file at {} " +
                                "for {} resolver. editing it."), registryFile, resolverType);
                        // Unlike global files, a local file is only backed up when the request
                        // origin qualifies. Without a backup it stays edited after a restore.
                        copyOriginRegistryFile(logContext, requestOrigin, registryFile, false);
                        privateRegistryHandler.editRegistryObject(logContext, registryFile,
                                hostRulesTypes.get(resolverType));
                    }
                    else {
                        List<String> registryFileNames = privateRegistryHandler.getRegistryFileType(manifestFile);
                        for (String registryFileName : registryFileNames) {
                            logger.debug(LogUtils.formatLogMessage(logContext, "No registry file was found near the manifest file" +
                                            " {} for {} resolver. creating a new {} registry file."),
                                    manifestFile, resolverType, registryFileName);
                            // New registry files go beside the manifest. For example, folder
                            // "/p/sub" and name N give "/p/sub/N".
                            String registryFilePath = Paths.get(manifestFileFolder, registryFileName).toString();
                            privateRegistryHandler.createRegistryObject(logContext, registryFilePath,
                                    hostRulesTypes.get(resolverType));
                            // A null value marks the file as created, so
                            // restorePrivateRegistriesFiles deletes it instead of copying anything
                            // back.
                            registryFileToOriginPathHistory.put(registryFilePath, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * The backup is the same path with "_origin" appended. For example, "/a/conf" is copied to
     * "/a/conf_origin".
     */
    private void copyOriginRegistryFile(LogContext logContext, String requestOrigin, String registryFile, boolean isGlobal){
        try {
            // A backup is taken once per file for global files always, and for local files only when
            // the request origin contains "-op-"; otherwise a local file is edited in place with no
            // history entry, so restore leaves it edited.
            if (requestOrigin.contains("-op-") || isGlobal){
                Path registryFilePath = Paths.get(registryFile);
                // The first backup of a path is kept. Without this check, a second edit, or a path
                // seeded from earlier results, would overwrite the true original with an already
                // edited copy.
                if (registryFileToOriginPathHistory.containsKey(registryFilePath.toString())) {
                    return;
                }
                Path originRegistryFile = Paths.get(registryFilePath.toString() + "_origin");
                // REPLACE_EXISTING lets a leftover "_origin" file that is not in the history be
                // overwritten rather than fail the copy.
                Files.copy(registryFilePath, originRegistryFile, StandardCopyOption.REPLACE_EXISTING);
                registryFileToOriginPathHistory.put(registryFilePath.toString(), originRegistryFile.toString());
            }
        } catch (IOException e) {
            // A failed copy leaves no history entry. The caller goes on and edits the file anyway.
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, getClass().getName() +
                    " - copyOriginRegistryFile - error while coping file {}"), registryFile);
        }

    }

    /**
     * Builds a map from resolver type to its manifests, where each manifest (absolute path) maps
     * to an existing registry file path or to null. Only resolvers that are both requested and
     * have a handler get an entry.
     */
    private Map<String, Map<String, String>> mapLocalManifestsFilesToRegistryFiles(LogContext logContext,
                                                                                   String projectFolder,
                                                                                   ArrayList<String> includes,
                                                                                   ArrayList<String> excludes,
                                                                                   Set<String> inUseResolversToScan,
                                                                                   FilesScanner filesScanner)
    {
        Map<String, Map<String, String>> manifestFilesTypes = new HashMap<>();
        // The returned paths are treated as relative to projectFolder and are joined with it
        // further down.
        String[] localManifestsFiles = filesScanner.searchForLocalManifestFiles(logContext, projectFolder,
                includes.toArray(new String[0]), excludes.toArray(new String[0]));
        for (String manifestFile : localManifestsFiles) {
            // Only the file name is compared, so manifests in any subfolder match the same type.
            String manifestFileSuffix = Paths.get(manifestFile).getFileName().toString();
            for (String resolverType : inUseResolversToScan) {
                PrivateRegistryFileHandler resolverHandler = getResolverPrivateRegistryHandler(resolverType);
                if (resolverHandler != null) {
                    // A manifest matches when any of the handler's manifest types ends with its
                    // file name. For example, the file name "build.gradle" matches a type
                    // "build.gradle". One manifest can match several resolvers and is then listed
                    // under each.
                    if (resolverHandler.getManifestTypes(localManifestsFiles).stream().
                            anyMatch(s -> s.endsWith(manifestFileSuffix))) {
                        Map<String, String> manifestFileToRegistryFile = manifestFilesTypes.get(resolverType);
                        String manifestFilePath = Paths.get(projectFolder, manifestFile).toString();
                        // The scanner looks near the manifest for one of the handler's registry
                        // file names. A null result leads to creation later.
                        String registryFilePath = filesScanner.
                                getExistingLocalRegistryFile(logContext,
                                        manifestFilePath,
                                        resolverHandler.getRegistryFileType(manifestFile));
                        // Each resolver's inner map is created lazily, so resolvers with no
                        // matching manifest get no key and are skipped in
                        // editCreateLocalRegistryFiles.
                        if (manifestFileToRegistryFile == null) {
                            manifestFileToRegistryFile = new HashMap<>();
                            manifestFilesTypes.put(resolverType, manifestFileToRegistryFile);
                        }
                        manifestFileToRegistryFile.put(manifestFilePath, registryFilePath);
                    }
                }
            }
        }
        return manifestFilesTypes;
    }

    /**
     * The lists are caller-owned and filled in place. Each project-level handler adds its own
     * patterns, and unknown types add nothing.
     */
    private void prepareFullIncludesExcludes(Map<String, List<HostRule>> hostRulesTypes,
                                             ArrayList<String> includes, ArrayList<String> excludes) {
        for (String resolverType : hostRulesTypes.keySet()) {
            PrivateRegistryFileHandler resolverHandler = getResolverPrivateRegistryHandler(resolverType);
            if (resolverHandler != null) {
                resolverHandler.prepareIncludesAndExcludes(includes, excludes);
            }
        }
    }

    /**
     * A new handler is built on every call; only "sbt", "go" and "gradle" are recognised and any
     * other type gives null, which callers skip. A null type throws.
     */
    private PrivateRegistryFileHandler getResolverPrivateRegistryHandler(String resolverType){
        if (resolverType.equals("sbt")) {
            return new SbtPrivateRegistryHandler();
        }
        else if (resolverType.equals("go")) {
            return new GoPrivateRegistryHandler();
        }
        else if (resolverType.equals("gradle")) {
            return new GradlePrivateRegistryHandler();
        }
        else {
            return null;
        }
    }

    /**
     * Seeds the history from earlier scan results so that a later restore can undo edits made
     * elsewhere. The results map keys are treated as registry file paths.
     */
    public void setRegistryFilesToRestore(ScaResultsDTO scaResults) {
        scaResults.getResults().forEach((path, pathResults) -> {
            for (ScaResObjDTO resObj : pathResults) {
                // Only results from the PSB tool at the CONFIG stage mark a path as a registry
                // file that may have a backup.
                if (resObj.getTool().equals(ToolEnum.PSB.toString())
                        && resObj.getStage().equals(StageEnum.CONFIG.toString())) {
                    try {
                        // For example, path "/a/conf" looks for "/a/conf_origin". The entry is
                        // only recorded when that backup exists, so restore always has something
                        // to copy from.
                        Path originRegistryFile = Paths.get(path + "_origin");
                        if (Files.exists(originRegistryFile)) {
                            registryFileToOriginPathHistory.put(path, originRegistryFile.toString());
                        }
                    } catch (Exception e) {
                        // a path that can't be checked is skipped
                    }
                    // A path needs only one matching result object, so the scan of its list stops
                    // after the first one, whether or not a backup was found.
                    break;
                }
            }
        });
    }
}
