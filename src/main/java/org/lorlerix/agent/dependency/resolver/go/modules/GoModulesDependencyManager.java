package org.lorlerix.agent.dependency.resolver.go.modules;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolution.IResolverQuick;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.dependency.resolver.go.GoUtils;
import org.lorlerix.agent.dependency.resolver.go.modules.model.GoModule;
import org.lorlerix.agent.dependency.resolver.go.modules.model.GoPackage;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.termination.FailErrorLevelHandler;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.Pair;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.scaResults.dto.CmdRes;
import org.lorlerix.utils.scaResults.enums.LevelEnum;
import org.lorlerix.utils.scaResults.enums.ResTypeEnum;

/**
 * Dependency resolver for Go projects
 *
 */
@EnableRecommendation(prefix = "go")
@EnableDependencyResolver(enableFlags = "go.modules.resolveDependencies")
public class GoModulesDependencyManager extends AbstractDependencyResolver implements IResolverQuick {

    private static final Logger logger = LoggerFactory.getLogger(GoModulesDependencyManager.class);
    private static final Logger quickModeLogger = LoggerFactory.getLogger("quick_mode_logger");

    private static final String GO_MODULES = "GO_MODULES";

    private final boolean ignoreSourceFiles;
    private final boolean removeDuplicateDependencies;
    private final boolean includeTestDependencies;
    private final boolean runFallback;
    private final boolean runFallbackDirectsOnly;

    public GoModulesDependencyManager() {
        this.ignoreSourceFiles = true;
        this.removeDuplicateDependencies = true;
        this.includeTestDependencies = false;
        this.runFallback = false;
        this.runFallbackDirectsOnly = false;
    }

    public GoModulesDependencyManager(Map<String, Object> properties) {
        // Each property must be present and Boolean. A missing key unboxes null and throws a
        // NullPointerException here.
        this.ignoreSourceFiles = (Boolean) properties.get("go.modules.ignoreSourceFiles");
        this.removeDuplicateDependencies = (Boolean) properties.get("go.modules.removeDuplicateDependencies");
        this.includeTestDependencies = (Boolean) properties.get("go.modules.includeTestDependencies");
        this.runFallback = (Boolean) properties.get("go.modules.fallback");
        this.runFallbackDirectsOnly = (Boolean) properties.get("go.modules.fallback.directsOnly");
    }

    @Override
    public DependencyType getDependencyType() { return DependencyType.GO; }

    @Override
    public String getDependencyTypeName() { return DependencyType.GO.name(); }

    @Override
    public Set<String> getPackageManagers() {
        return new HashSet<>(Collections.singletonList(GO_MODULES));
    }

    /**
     * The name of the file headers to lookup for
     */
    @Override
    public Collection<String> getManifestFiles() {
        return Arrays.asList("go.mod", "go.work");
    }

    @Override
    public String[] getBomPattern() { return new String[] { "**/go.mod", "**/go.work" }; }

    @Override
    public Collection<String> getExcludesOfManifestScan() {
        // manifests inside vendor directories are not scanned
        return Collections.singleton("**/vendor/**");
    }

    @Override
    protected Collection<String> getLanguageExcludes() { return null; }

    /**
     * The name of the source extensions
     */
    @Override
    public Collection<String> getSourceFileExtensions() { return Collections.singleton(".go"); }

    @Override
    public String[] getValidateCommandParams() { return null; }

    @Override
    public Collection<String> getRecommendationIncludes() { return Collections.emptyList(); }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        // Matching on separator plus name avoids false hits such as "notgo.mod".
        String modFile = OsUtils.SYS_FILE_SEPARATOR + "go.mod";
        for (String filePath : filesSet) {
            // looking for go.mod file or folder
            if (filePath.endsWith(modFile)) {
                // putIfAbsent keeps an explicit user setting and only turns resolution on when
                // nothing was configured.
                params.putIfAbsent("go.modules.resolveDependencies", true);
                logger.info("{} file/folder detected", "go.mod");
                break;
            }
        }
    }

    /**
     * @param allBoms - all the go.mod and go.work files in the same level of hierarchy
     * @return map of path to go.mod/go.work files
     */
    @Override
    protected Map<String, Set<String>> rearrangeTopFolders(Set<String> allBoms) {
        logger.debug("rearrangeTopFolders - Trying to filter go.mod files that are part of a workspace and separate independent go.mod files");
        // Must run before grouping, since the filter can swap go.mod entries for their go.work
        // file and so change the parent folders.
        workspacesFilter(allBoms);
        Map<String, Set<String>> topFolders = new HashMap<>();
        for (String bom : allBoms) {
            // Manifests are grouped by their containing directory. For example, a/go.mod and
            // a/go.work both fall under key "a".
            String parent = Paths.get(bom).getParent().toString();
            topFolders.computeIfAbsent(parent, k -> new HashSet<>()).add(bom);
        }
        return topFolders;
    }

    /**
     * Runs "go env GOWORK" in each manifest's directory and keeps one entry per workspace. A
     * go.mod that belongs to a go.work is dropped, and the go.work path is added instead. A
     * go.work that is not the active workspace for its directory is dropped. A manifest whose
     * command fails is kept unchanged.
     */
    private void workspacesFilter(Set<String> bomFiles) {
        Set<String> goWorkFiles = new HashSet<>();
        bomFiles.removeIf(bf -> {
            String bomDir = Paths.get(bf).getParent().toString();
            Command cmd = new Command(bomDir, "go",
                    "env", "GOWORK");
            cmd.setAppendFailure(false);
            if (cmd.execute()) {
                List<String> lines = cmd.getOutputLines();
                // An empty answer, or one that does not end in go.work, means no workspace applies
                // here. Plain go.mod files stay, and a stray go.work is removed.
                if (lines.isEmpty() || !lines.get(0).endsWith("go.work")) {
                    return bf.endsWith("go.work");
                } else if (lines.get(0).equals(bf)){
                    return false;
                } else {
                    // Collected rather than added at once, because removeIf is still iterating the
                    // same set. Being a set, several modules of one workspace yield the workspace
                    // file only once.
                    goWorkFiles.add(lines.get(0));
                    return true;
                }
            }
            return false;
        });
        // Added after the filter has finished, so workspace files are never run through the filter
        // themselves.
        if (!goWorkFiles.isEmpty()) { bomFiles.addAll(goWorkFiles); }
    }

    @Override
    public ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        logger.info("GoModulesDependencyManager - resolveDependencies - START - {}", topLevelFolder);
        quickModeLogger.debug("Go - resolving: {}", topLevelFolder);

        Set<String> excludes = new HashSet<>();

        // add to excludes to not scan source files
        if (ignoreSourceFiles) {
            // Go sources are excluded from the file scan because dependencies come from go list.
            excludes.add("**/*.go");
        }

        Map<AgentProjectInfo, Path> projects = new HashMap<>();
        int counter = 0;

        Pair<ResTypeEnum, String> envError = envChecker();

        // Environment problems affect every manifest equally, so each one receives the same error
        // before resolution stops.
        if (envError != null) {
            // add error to all bom files
            bomFiles.forEach(bom -> scaRes.addProjRes(bom, "go",
                    LevelEnum.ERROR, envError.getKey(), envError.getValue()));
            // Null signals "no result" to the caller, the same as a resolution failure.
            return null;
        }

        for (String bf : bomFiles) {
            String bomDir = Paths.get(bf).getParent().toString();
            List<DependencyInfo> dependencies = null;
            // A null file means go list failed. The fallback is tried only in that case, never
            // when parsing the output fails.
            File outputFile = runListDeps(bomDir, bf);
            if (outputFile != null) {
                // run the command and build the dependency tree with it
                dependencies = buildDependencyTree(outputFile, bf);
            } else if (runFallback) { // run fallback only if the initial run failed and if the fallback option is active
                // fallback
                dependencies = invokeFallback(bomDir, bf);
            }

            // One manifest that cannot be resolved aborts the whole folder and discards projects
            // already resolved in it.
            if (dependencies == null) {
                logger.error("GoModulesDependencyManager - resolveDependencies - END - " +
                        "failed to resolve dependencies for: {}", bf);
                return null;
            }

            int size = DependencyInfoUtils.countTreeSize(dependencies);
            logger.info("GoModulesDependencyManager - resolveDependencies - tree size: {} for: {}", size, bf);
            counter += size;
            AgentProjectInfo p = new AgentProjectInfo();
            p.setDependencies(dependencies);
            projects.put(p, Paths.get(bomDir));
        }

        logger.info("GoModulesDependencyManager - resolveDependencies - END - tree size: {}", counter);

        return new ResolutionResult(projects, excludes, getDependencyType(), topLevelFolder);
     }

    /**
     * Checks the existence of go binary and verifies that GO111MODULE is not set to off.
     *
     * @return error message and type if checks did not pass or null otherwise.
     */
    private Pair<ResTypeEnum, String> envChecker() {
        // check go binary and GO111MODULE env variable
        // if the binary is not installed or if GO111MODULE is set to off - skip resolution
        Pair<ResTypeEnum, String> envError = null;

        if (!GoUtils.isGoInstalled()) {
            // go binary is not installed
            envError = new Pair<>(ResTypeEnum.MISSING_BIN, "Go is not installed");
        } else if ("off".equals(GoUtils.getEnvVariableGo111Module())) {
            // GO111MODULE env variable is set to "off"
            envError = new Pair<>(ResTypeEnum.UNSUPPORTED_CONFIGURATION, "*GO111MODULE* is set to *off*");
        }

        if (envError != null) {
            // skip resolution
            logger.warn("GoModulesDependencyManager - resolveDependencies - {}, resolution skipped", envError.getValue());
            logger.info("GoModulesDependencyManager - resolveDependencies - END");
            quickModeLogger.warn("Errors occurred during Go Modules resolution");
            quickModeLogger.error(envError.getValue());
            // Invoked once per resolution attempt, before any command runs, so a missing Go or
            // disabled modules can fail the scan according to the configured error level.
            FailErrorLevelHandler.getInstance().handleFailErrorLevel("", logger, "error");
        }
        return envError;
    }

    @Override
    public ResolutionResult resolveInQuickMode(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        ResolutionResult resolutionResult = null;


        try {
            // Quick mode swallows any exception and returns null, so one failing Go folder does
            // not stop the other resolvers.
            resolutionResult = resolveDependencies(projectFolder, topLevelFolder, bomFiles);
        } catch (Exception e) {
            quickModeLogger.warn("Errors occurred during Go Modules resolution");
            quickModeLogger.error("Errors occurred during Go Modules resolution", e);
            logger.error("Failed to run Go Modules resolution", e);
        }

        return resolutionResult;
    }

    @Override
    public boolean packageMangerExists() {
        return isPackageManagerInstalled(".");
    }


    /**
     * This method returns the resulting output file after executing the go list command.
     * For go 1.13 and older:
     *     go list -deps -json all
     * Otherwise, if there is a vendor directory:
     *     go list -mod=vendor -deps -json all
     * If there is no vendor directory:
     *     go list -mod=readonly -deps -json all
     *
     * @param directory -directory of the Go module
     * @return a File resulting output of the go list command
     */
    private File runListDeps(String directory, String bomFile) {
        // When the fallback is enabled, a failure of this command is only a warning, because the
        // fallback may still produce results.
        LevelEnum resLevel = runFallback ? LevelEnum.WARN : LevelEnum.ERROR;
        int[] version = GoUtils.getParsedGoVersion();
        // go 1.14 and up, or unknown version
        if (version == null || version[0] > 1 || version[1] > 13) {
            File vendor = new File(directory, "vendor");
            // A vendor directory makes go list read vendored sources. Otherwise readonly mode
            // stops the command from rewriting go.mod or go.sum during the scan.
            String mode = vendor.isDirectory() ? "-mod=vendor" : "-mod=readonly";
            return runCommand(directory, bomFile, resLevel, "go",
                    "list", mode, "-deps", "-json", "all");
        }

        // go < 1.14
        return runCommand(directory, bomFile, resLevel, "go",
                "list", "-deps", "-json", "all");
    }

    private File runListModules(String directory, String bomFile) {
        // With -e, modules that have errors are still listed, each carrying an Error field,
        // instead of failing the whole command. buildFallbackHierarchy reports those modules.
        return runCommand(directory, bomFile, LevelEnum.ERROR, "go",
                "list", "-mod=readonly", "-e",
                "-m", "-json", "all");
    }

    private File runModGraph(String directory, String bomFile) {
        // the module graph is not collected
        return null;
    }

    private File runCommand(String directory, String bomFile, LevelEnum level, String... args) {
        logger.debug("GoModulesDependencyManager - runCommand - START - '{}'", directory);

        // run the command
        File result = null;
        Command cmd = new Command(directory, args);
        cmd.setPrintOutput(false);
        cmd.setPrintErrors(false);
        cmd.setCmdRes(new CmdRes("go", bomFile, level, true));
        // A command can succeed yet produce no output file. That case is recorded as a project
        // result, and then falls into the generic failure logging below.
        if (cmd.execute()) {
            result = cmd.getOutputFile();
            if (result == null) {
                // failure to generate the output file
                String msg =  "Failed to execute command: *" + StringUtils.join(args, " ") +
                        "*<BR>Error lines:<BR>" + StringUtils.join(cmd.getErrorOutputLines(), "<BR>");
                scaRes.addProjRes(bomFile, "go", level, ResTypeEnum.CMD_EXECUTE, msg, true);
            }
        }

        // check command raw status
        if (result == null) {
            // a failure occurred print the error output string to the errors log
            String failure = String.format("failure during execution of: %s error output: %s", StringUtils.join(args, " "),
                    StringUtils.join(cmd.getErrorOutputLines(), "\n"));
            quickModeLogger.warn("Errors occurred during Go Modules resolution");
            quickModeLogger.error(failure);
            failErrorLevelHandler.handleFailErrorLevel(failure, logger, "error");
        }

        // finish
        logger.debug("GoModulesDependencyManager - runCommand - END - status: {}", result != null ? "success" : "failure");
        return result;
    }

    /**
     * Method builds a dependency tree of dependency Infos from the outputFile created during runtime of 'go list -deps all' command.
     *
     * @param outputFile   - json file, a result of go list command
     * @param bomPath  - a bom file to be used
     * @return - a list of dependency Info
     */
    List<DependencyInfo> buildDependencyTree(File outputFile, String bomPath) {
        logger.debug("GoModulesDependencyManager - buildDependencyTree - START - '{}'", outputFile);

        // Parse go list output json to packages map (key: package name, value: package)
        Map<String, GoPackage> packagesMap = parseGoListDepsOutput(outputFile, bomPath);
        // parseGoListDepsOutput returns null on an empty or missing file, and that is propagated
        // so the caller treats this manifest as failed.
        if (packagesMap == null) return null;

        // remove empty packages and fill missing information (version for main modules)
        packagesMap = clean(packagesMap);

        // A go.work manifest switches to workspace mode. There, the workspace's main modules are
        // the roots of the tree. Otherwise the direct non-main modules are the roots and the main
        // module itself is omitted.
        boolean isWorkMode = bomPath.endsWith("go.work");

        // Extract modules' paths of the direct dependencies of the project
        Set<String> directDeps = extractDirectModules(packagesMap, isWorkMode);

        // Extract packages
        Map<String, String> p2m = getPackages2Modules(packagesMap);
        Map<String, Set<String>> depsToChildren = extractModulesToChildModules(packagesMap, p2m, isWorkMode);
        Map<String, DependencyInfo> allDeps = buildAllDependencies(packagesMap, bomPath, isWorkMode);

        if (!includeTestDependencies) {
            // remove modules that are used by tests only
            Set<String> testOnlyModules = getTestOnlyModules(packagesMap, p2m);
            // Removing only from allDeps is enough: hierarchy edges pointing at a missing entry
            // are expected to be ignored when the tree is built.
            testOnlyModules.forEach(allDeps::remove);
        }

        // finally, create the direct dependencies and build the tree from the extracted hierarchy
        Collection<DependencyInfo> result;
        // The deduped variant is chosen by the removeDuplicateDependencies setting, which defaults
        // to true.
        if (removeDuplicateDependencies) {
            result = DependencyInfoUtils.buildHierarchyTreeDeduped(directDeps, depsToChildren, allDeps);
        } else {
            result = DependencyInfoUtils.buildHierarchyTreeFull(directDeps, depsToChildren, allDeps);
        }

        logger.debug("GoModulesDependencyManager - buildDependencyTree - END - '{}'", DependencyInfoUtils.countTreeSize(result));
        return new ArrayList<>(result);
    }

    /**
     * Iterate all packages in goListDeps and parse into GoPackages map
     */
    Map<String, GoPackage> parseGoListDepsOutput(File depsJsonFile, String bomFile) {
        logger.debug("GoModulesDependencyManager - parseGoListDepsOutput - START - '{}'", depsJsonFile);
        Map<String, GoPackage> result = new HashMap<>();

        if (depsJsonFile == null) return null;
        List<GoPackage> l = FilesUtils.readObjectsToList(depsJsonFile, GoPackage.class);

        if (l.isEmpty()) {
            logger.error("GoModulesDependencyManager - parseGoListDepsOutput - END - no packages found");
            String msg = "Failed to parse the *go list* command output file. " + "No packages were found.";
            scaRes.addProjRes(bomFile, "go", LevelEnum.ERROR, ResTypeEnum.FILE_PARSING, msg, false);
            return null;
        }
        // Keyed by import path, so a repeated import path keeps the last object read.
        l.forEach(p -> {
            result.put(p.getImportPath(), p); // add to map
        });

        logger.debug("GoModulesDependencyManager - parseGoListDepsOutput - END - result size: {}", result.size());
        return result;
    }

    /**
     * Iterate all modules in goListModules and parse into GoModules list
     */
    List<GoModule> parseGoListModulesOutput(File modulesJsonFile, String bomFile) {
        if (modulesJsonFile == null) return null;

        logger.debug("GoModulesDependencyManager - parseGoListModulesOutput - START - '{}'", modulesJsonFile);

        List<GoModule> result = FilesUtils.readObjectsToList(modulesJsonFile, GoModule.class);

        if (result.isEmpty()) {
            logger.error("GoModulesDependencyManager - parseGoListModulesOutput - END - no modules found");
            String msg = "Failed to parse the *go list* command output file. " + "No modules were found.";
            scaRes.addProjRes(bomFile, "go", LevelEnum.ERROR, ResTypeEnum.FILE_PARSING, msg, true);
            return null;
        }

        logger.debug("GoModulesDependencyManager - parseGoListModulesOutput - END - result size: {}", result.size());
        return result;
    }

    /**
     * Remove packages with no module data
     * fix missing version in main modules
     */
    Map<String, GoPackage> clean(Map<String, GoPackage> packagesMap) {
        Map<String, GoPackage> result = new HashMap<>();
        packagesMap.forEach((key, val) -> {
            if (val.getModule() != null) {
                // main modules without a version get a zero version
                if (val.getModule().isMain() && val.getModule().getVersion() == null) {
                    // Main modules carry no version in go list output, so a placeholder version is
                    // set. This mutates the package object shared with the caller's map.
                    val.getModule().setVersion("v0.0.0");
                }
                result.put(key, val);
            }
        });
        return result;
    }

    /**
     * Extract main\\direct modules (module.path) to set of string.
     *
     * @return set of direct modules paths
     */
    Set<String> extractDirectModules(Map<String, GoPackage> packages, boolean isWorkMode) {
        logger.debug("GoModulesDependencyManager - extractDirectModules - START - package: {}", packages.size());
        Set<String> direct = new HashSet<>();
        for (GoPackage p : packages.values()) {
            // In module mode "direct" means non-main and not marked indirect. In work mode every
            // main module counts as direct.
            if ((isWorkMode && p.getModule().isMain()) || (!isWorkMode && (!p.getModule().isMain() && !p.getModule().isIndirect()))) {
                direct.add(p.getModule().getPath());
            }
        }
        logger.debug("GoModulesDependencyManager - extractDirectModules - END - modules: {}", direct.size());
        return direct;
    }

    /**
     * create map of package import path to module path
     */
    Map<String, String> getPackages2Modules(Map<String, GoPackage> packages) {
        Map<String, String> p2m = new HashMap<>();
        for (Map.Entry<String, GoPackage> entry : packages.entrySet()) {
            GoModule m  = entry.getValue().getModule();
            // Several packages map to the same module path. For example, x/y/a and x/y/b both map
            // to x/y.
            String path = m.getPath();
            p2m.put(entry.getKey(), path);
        }
        return p2m;
    }

    /**
     * Extract relations between package's module and package's Imports inner list.
     * module path -> child module
     *
     *
     * @param packages extracted packages
     * @param p2m packages to modules
     *
     * @return map whose key is the module path and value is a list of module paths.
     */
    Map<String, Set<String>> extractModulesToChildModules(Map<String, GoPackage> packages, Map<String, String> p2m, boolean isWorkMode) {
        logger.debug("GoModulesDependencyManager - extractModulesToChildModules - START - {}", packages.size());
        Map<String, Set<String>>  result = new HashMap<>();

        for (Map.Entry<String, GoPackage> entry : packages.entrySet()) {
            GoPackage pkg = entry.getValue();
            String mPath = pkg.getModule().getPath();
            if (pkg.getModule().isMain() && !isWorkMode) continue; // outside work mode the main module is not part of the hierarchy

            // The entry is created even with no children, so every non-skipped module appears as a
            // key.
            Set<String> children = result.computeIfAbsent(mPath, p -> new HashSet<>());
            Set<String> allChildren = new HashSet<>();
            if (pkg.getImports() != null) {allChildren.addAll(pkg.getImports());}
            // Test imports are followed only when test dependencies are included. This matches the
            // test-only pruning, which runs in the opposite case.
            if (includeTestDependencies) { // include also test imports if active
                if (pkg.getTestImports() != null) {allChildren.addAll(pkg.getTestImports()); }
                if (pkg.getXTestImports() != null) {allChildren.addAll(pkg.getXTestImports()); }
            }
            // convert package imports to modules
            for (String c : allChildren) {
                // Imports missing from the map, such as standard library packages without module
                // data, yield null and are skipped.
                String parentModule = p2m.get(c);
                if (parentModule != null && !mPath.equals(parentModule)) { // avoid adding a package from the same module
                    children.add(parentModule);
                }
            }

        }

        logger.debug("GoModulesDependencyManager - extractModulesToChildModules - END - result: {}", result.size());
        return result;
    }

    /**
     * The whole module data is on every package of this module thus an extraction of any package data,
     * that is not main module , is enough for creating the full list of dependency Infos.
     *
     *
     * @param packagesMap list of GoPackage
     * @param bomPath the bom file (go.mod)
     * @return list of all extracted dependencies
     */
    Map<String, DependencyInfo> buildAllDependencies(Map<String, GoPackage> packagesMap, String bomPath, boolean isWorkMode) {
        logger.debug("GoModulesDependencyManager - buildAllDependencies - START");

        Map<String, DependencyInfo> all = new HashMap<>();
        for (GoPackage pkg : packagesMap.values()) {
            GoModule m = pkg.getModule();
            // Deduped by the original, unreplaced path, so the first package seen for a module
            // decides its entry.
            if (!isWorkMode && m.isMain() || all.containsKey(m.getPath())) continue; // in work mode the main modules are kept
            // go.mod file supports replacements for modules. this replaced module element contains the file path in the system.
            String originalModulePath = m.getPath();
            // A replacement is used only when it has a version. A local directory replacement has
            // none and keeps the original coordinates.
            if (m.getReplace() != null && StringUtils.isNotBlank(m.getReplace().getVersion())) {
                m = m.getReplace();
            }
            if (!all.containsKey(originalModulePath)) {
                DependencyInfo dep = GoUtils.createDependencyInfo(m.getPath(), m.getVersion(),true);
                if (StringUtils.isNotBlank(m.getGoMod())) {
                    dep.setSystemPath(m.getGoMod());
                }
                // Checks the original module, not the replacement, because the main flag belongs
                // to the package's own module.
                if (pkg.getModule().isMain()) { // if it is the main module for go.work mode add the IsModule flag
                    dep.setIsModule(true);
                }
                dep.setDependencyFile(bomPath);
                // Keyed by the original path so that lookups from the hierarchy, which uses
                // original paths, still find replaced modules.
                all.put(originalModulePath, dep);
            }
        }

        logger.debug("GoModulesDependencyManager - buildAllDependencies - END - found: {}", all.size());
        return all;
    }

    /**
     * Find modules that are imported by tests only.
     *
     * @param p2m packages to modules
     */
    Set<String> getTestOnlyModules(Map<String, GoPackage> packages, Map<String, String> p2m) {
        logger.debug("GoModulesDependencyManager - getTestOnlyModules - START");
        Set<String> allImports = new HashSet<>();
        Set<String> allTestImports = new HashSet<>();

        for (Map.Entry<String, GoPackage> entry : packages.entrySet()) {
            GoPackage p = entry.getValue();
            // replace module for import string matching
            GoModule md = p.getModule();
            if (md.getReplace() != null && StringUtils.isNotBlank(md.getReplace().getVersion())) {
                md = md.getReplace();
            }
            // Main modules are always counted as non-test imports, so they are never pruned as
            // test-only.
            if (md.isMain()) {
                allImports.add(md.getPath());
            }
            final String mdPath = md.getPath();
            if (p.getImports() != null) {
                p.getImports().forEach(path -> {
                    String m = p2m.get(path);
                    // Imports from the importing module itself are ignored. A nested module is
                    // still recorded, so a package in x/y importing x/y/z marks x/y/z as used.
                    if (m != null && !m.equals(mdPath)) {
                        allImports.add(m);
                    }
                });
            }
            if (p.getTestImports() != null) {
                p.getTestImports().forEach(path -> {
                    String m = p2m.get(path);
                    if (m != null) {allTestImports.add(m);}
                });
            }
            if (p.getXTestImports() != null) {
                p.getXTestImports().forEach(path -> {
                    String m = p2m.get(path);
                    if (m != null) {allTestImports.add(m);}
                });
            }
        }
        // filter test only imports
        Set<String> result = allTestImports.stream()
                .filter(ti -> !allImports.contains(ti))
                .collect(Collectors.toSet());
        logger.debug("GoModulesDependencyManager - getTestOnlyModules - END - result: {}", result.size());
        return result;
    }

    /**
     * A fallback to 'go list -deps all', used when that command failed.
     * Relies on 'go list -m all'.
     */
    private List<DependencyInfo> invokeFallback(String dir, String bomFile) {
        logger.debug("GoModulesDependencyManager - invokeFallback - START - {}", dir);
        String fbMsg = "Fallback is used.<BR>" + "Relying on the dependencies declared in the *go.mod* files rather than the dependencies actually in use by the project.<BR>";
        // The message depends on runFallbackDirectsOnly, since that mode drops indirect modules
        // entirely.
        fbMsg += runFallbackDirectsOnly ? "Returns direct dependencies only." : "The results may be less accurate." ;
        scaRes.addProjRes(bomFile, "go", LevelEnum.WARN, ResTypeEnum.FALLBACK_USED, fbMsg, true);
        // run 'go list modules'
        File modulesFile = runListModules(dir, bomFile);
        if (modulesFile == null) {
            logger.error("GoModulesDependencyManager - invokeFallback - END - go failed to list modules");
            return null;
        }

        // module graph
        File graphFile = runModGraph(dir, bomFile);

        // parse all
        List<DependencyInfo> result = buildFallbackHierarchy(modulesFile, graphFile, bomFile);

        String endMsg = "GoModulesDependencyManager - invokeFallback - END -";
        if (result == null) {
            logger.error("{} failed to build fallback hierarchy", endMsg);
        } else {
            logger.debug("{} result size: {}", endMsg, result.size());
        }

        return result;
    }

    /**
     * Build list of dependencies from 'go list modules'. In case the graph file is present, the list of dependencies
     * will contain the hierarchical information otherwise a flat list is returned.
     *
     * @param modulesFile 'go list modules' results
     * @param graphFile 'go mod graph' results
     * @return dependency list
     */
    List<DependencyInfo> buildFallbackHierarchy(File modulesFile, File graphFile, String bomFile) {
        List<DependencyInfo> flatList = new ArrayList<>();
        Map<String, DependencyInfo> allDeps = new HashMap<>();
        Set<String> mainModulePaths = new HashSet<>();

        List<GoModule> modules = parseGoListModulesOutput(modulesFile, bomFile);
        if (modules == null) { return null;}
        List<String> errDeps = new ArrayList<>();
        for (GoModule m : modules) {
            // Main modules are not dependencies themselves. Their paths are kept only to find the
            // roots of the graph.
            if (m.isMain()) {
                mainModulePaths.add(m.getPath());
                continue;
            }
            // skip if indirect flag is true
            if (runFallbackDirectsOnly && m.isIndirect()) {
                continue;
            }
            // go.mod file supports replacements for modules. this replaced module element contains the file path in the system.
            String originalPath = m.getPath();
            if (m.getReplace() != null && StringUtils.isNotBlank(m.getReplace().getVersion())) {
                // if replaced, create a new dependency from the replace module
                m = m.getReplace();
            }
            DependencyInfo d = GoUtils.createDependencyInfo(m.getPath(), m.getVersion(),true);
            d.setDependencyFile(bomFile);
            // Keyed by the original path, because graph edges name modules before replacement.
            allDeps.put(originalPath, d);
            flatList.add(d);

            if (m.getError() != null) {
                // The recorded coordinate is the replacement's path and version when a replacement
                // was applied.
                errDeps.add(m.getPath() + "@" + m.getVersion());
                logger.debug("GoModulesDependencyManager - buildFallbackHierarchy - dependency error: {} {} -> {}",
                        m.getPath(), m.getVersion(), m.getError().getMsg());
            }
        }

        if (!errDeps.isEmpty()) {
            String errMsg = "The following dependencies were not properly identified:<BR>" + "[ *" + String.join("*, *", errDeps) + "* ]";
            scaRes.addProjRes(bomFile, "go", LevelEnum.WARN, ResTypeEnum.MISSING_DEPS, errMsg, true);
        }

        // A hierarchy is built only when both main modules and graph edges exist. Otherwise the
        // flat list is returned.
        if (!mainModulePaths.isEmpty() && graphFile != null) {
            // build final list including the hierarchy
            Map<String, Set<String>> graph = parseGoModGraphOutput(graphFile);
            if (!graph.isEmpty()) {
                Set<String> directDeps = new HashSet<>();
                for (String mainPath : mainModulePaths) {
                    directDeps.addAll(graph.getOrDefault(mainPath, Collections.emptySet()));
                }
                // Graph edges that do not start at a main module give no roots, so the flat list
                // is kept.
                if (directDeps.isEmpty()) return flatList;
                logger.debug("GoModulesDependencyManager - buildFallbackHierarchy - direct deps: {}", directDeps.size());

                Collection<DependencyInfo> tree;
                if (removeDuplicateDependencies) {
                    tree = DependencyInfoUtils.buildHierarchyTreeDeduped(directDeps, graph, allDeps);
                } else {
                    tree = DependencyInfoUtils.buildHierarchyTreeFull(directDeps, graph, allDeps);
                }
                return new ArrayList<>(tree);
            }
        }

        return flatList;
    }

    /**
     * Parse 'go mod graph' to map from module to it's dependencies
     *
     * @param graphFile 'go mod graph' results
     * @return map keyed by parent's module path and the values are set of child dependencies
     */
    Map<String, Set<String>> parseGoModGraphOutput(File graphFile) {
        logger.debug("GoModulesDependencyManager - parseGoModGraphOutput - START - '{}'", graphFile);
        Map<String, Set<String>> result = new HashMap<>();
        List<String> lines = FilesUtils.readFileAsList(graphFile.getAbsolutePath());

        for (String line : lines) {
            if (StringUtils.isBlank(line)) continue;
            // A graph line is "parent@version child@version". Lines that do not split into exactly
            // two tokens are skipped.
            String[] parts = line.trim().split("\\s+"); // each line should have 2 parts
            if (parts.length != 2) continue;
            String parent = extractModulePath(parts[0]);
            String child = extractModulePath(parts[1]);
            if (parent != null && child != null) {
                result.computeIfAbsent(parent, k -> new HashSet<>()).add(child);
            }
        }

        logger.debug("GoModulesDependencyManager - parseGoModGraphOutput - END - result size: {}", result.size());
        return result;
    }

    String extractModulePath(String moduleWithVersion) {
        if (StringUtils.isBlank(moduleWithVersion)) { return null; }
        int atIndex = moduleWithVersion.lastIndexOf('@');
        return atIndex > 0 ? moduleWithVersion.substring(0, atIndex) : moduleWithVersion;
    }
}
