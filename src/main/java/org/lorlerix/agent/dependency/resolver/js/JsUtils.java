/*
 * Utilities that JavaScript dependency resolution uses to read package.json files, find workspace
 * members and turn npm packages into DependencyInfo entries. Workspace handling has two paths:
 * filterNpmWorkspaceBomFiles and retrieveDirectDependencies scan the disk for member package.json
 * files, while pkgJsonWorkspacesFilter matches already-scanned paths against the workspace globs
 * of package.json and pnpm-workspace.yaml. buildIdentityDedupedTree collapses nodes that share an
 * additionalSha1, picks one DependencyInfo per identity, merges their children, and strips deduped
 * entries from the finished tree. The key helpers (genKey, generateKeys, normalizeNpmPrefix,
 * parseYarn1LockDescriptor) build and split name@version strings, dropping any "npm:" alias
 * prefix. The class holds only constants and static methods, so it keeps no state between calls.
 */
package org.lorlerix.agent.dependency.resolver.js;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmPackageJson;
import org.lorlerix.agent.dependency.resolver.js.pnpm.dto.PnpmWorkspaceYaml;
import org.lorlerix.agent.dependency.resolver.js.yarn.dto.YarnDescriptor;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.patterns.PathMatcherUtils;
import org.lorlerix.utils.logger.LoggerFactory;

public class JsUtils {

    public static final String IGNORE_SCRIPTS = "--ignore-scripts";
    public static final String NON_INTERACTIVE = "--non-interactive";
    public static final String IGNORE_ENGINES = "--ignore-engines";
    /**
     * Length of "node_modules/" (13 characters), which callers can use to cut that leading segment
     * off a path.
     */
    public static final int NODE_MODULES_LENGTH = "node_modules/".length();

    /**
     * The .cmd launcher name is chosen on Windows; other systems use the bare command name.
     */
    public static final String NPM_COMMAND = OsUtils.isWindows() ? "npm.cmd" : "npm";
    public static final String YARN_COMMAND = OsUtils.isWindows() ? "yarn.cmd" : "yarn";
    public static final String RESOLVING_FILE = "Resolving file: {}";

    private static final Logger logger = LoggerFactory.getLogger(JsUtils.class);
    public static final String NPM_PACKAGE_FORMAT = "{0}-{1}.tgz";

    /**
     * Matches a package name that contains any of the characters " < > # % { } | ^ ~ ` [ ];
     * parsePackageJson then replaces such a name.
     */
    private static final String NON_SAFE_CHARS_REGEX = ".*[\"<>#%{}|^~`\\[\\]].*";
    public static final String RUN_PRE_STEP_FAILED_ERR = "npm.runPreStep = true, but the pre-step failed";
    public static final String NPM_FALLBACK_FAILED = "npm node_modules file system resolution failed";
    public static final String NPM_PREFIX = "npm:";


    //suppress default
    private JsUtils() {
    }

    /**
     * Parses every given package.json and unions the absolute paths of all workspace member
     * package.json files they declare; files without workspaces add nothing.
     */
    public static Set<String> filterNpmWorkspaceBomFiles(Set<String> packageJsons) {
        Set<String> workspacePackageJsons = new HashSet<>();
        for (String packageJson : packageJsons) {
            File pkgJson = new File(packageJson);
            NpmPackageJson npmPackageJson = parsePackageJson(pkgJson);
            Set<String> workspacesFromPackageJson = getWorkspacesFromPackageJson(pkgJson, npmPackageJson);
            if (!workspacesFromPackageJson.isEmpty()) {
                workspacePackageJsons.addAll(workspacesFromPackageJson);
            }
        }
        return workspacePackageJsons;
    }


    /**
     * remove deduped dependencies from a resolved dependency tree
     */
    public static void removeDeduped(Collection<DependencyInfo> result) {
        if (result == null) {
            return;
        }
        result.removeIf(DependencyInfo::isDeduped);
        for (DependencyInfo dep : result) {
            removeDeduped(dep.getChildren());
        }
    }

    /**
     * Builds a deduped dependency tree after collapsing entries by their {@code additionalSha1} identity.
     * For each identity we keep one representative {@code DependencyInfo}: prefer the one with a non-empty
     * {@code systemPath} (locally extracted), else the first encountered (in key-sorted order), then merge
     * the children of all entries sharing that identity.
     */
    public static Collection<DependencyInfo> buildIdentityDedupedTree(Set<String> directKeys, Map<String, Set<String>> keyToChildren, Map<String, DependencyInfo> keyToDependencyInfo) {
        // Keys whose infos carry no additionalSha1 map to themselves, so unrelated packages never
        // merge by accident.
        Map<String, String> keyToIdentity = mapKeysToIdentity(keyToDependencyInfo);
        Set<String> identityDirects = new LinkedHashSet<>();
        for (String key : directKeys) {
            // A direct key with no DependencyInfo keeps its own key as its identity; the
            // LinkedHashSet keeps input order and drops directs that collapse to the same
            // identity.
            identityDirects.add(keyToIdentity.getOrDefault(key, key));
        }
        Map<String, DependencyInfo> identityToInfo = selectInfoPerIdentity(keyToDependencyInfo, keyToIdentity);
        Map<String, Set<String>> identityToChildren = mergeChildrenPerIdentity(keyToChildren, keyToIdentity);

        Collection<DependencyInfo> tree = DependencyInfoUtils.buildHierarchyTreeDeduped(identityDirects, identityToChildren, identityToInfo);
        // Any entry still flagged as deduped after the tree is built is removed from every level.
        removeDeduped(tree);
        return tree;
    }

    private static Map<String, String> mapKeysToIdentity(Map<String, DependencyInfo> keyToDependencyInfo) {
        Map<String, String> keyToIdentity = new HashMap<>();
        for (Map.Entry<String, DependencyInfo> entry : keyToDependencyInfo.entrySet()) {
            String identity = entry.getValue().getAdditionalSha1();
            // Example: "node_modules/a" and "node_modules/b/node_modules/a" both carrying sha X
            // both map to X, while a key whose sha is empty maps to itself.
            keyToIdentity.put(entry.getKey(), StringUtils.isNotEmpty(identity) ? identity : entry.getKey());
        }
        return keyToIdentity;
    }

    // key-sorted order makes the selection-on-tie deterministic run to run (first wins). identityToInfo maps identity -> info.
    private static Map<String, DependencyInfo> selectInfoPerIdentity(Map<String, DependencyInfo> keyToDependencyInfo, Map<String, String> keyToIdentity) {
        // Entries are sorted by key, so a tie between equally ranked infos resolves the same way
        // on every run.
        List<Map.Entry<String, DependencyInfo>> orderedInfos = new ArrayList<>(keyToDependencyInfo.entrySet());
        orderedInfos.sort(Map.Entry.comparingByKey());
        Map<String, DependencyInfo> identityToInfo = new HashMap<>();
        for (Map.Entry<String, DependencyInfo> entry : orderedInfos) {
            String identity = keyToIdentity.get(entry.getKey());
            DependencyInfo current = entry.getValue();
            DependencyInfo existing = identityToInfo.get(identity);
            // prefer the locally extracted entry (non-empty systemPath); among equals, the first encountered (sort order) wins.
            if (existing == null || (StringUtils.isEmpty(existing.getSystemPath()) && StringUtils.isNotEmpty(current.getSystemPath()))) {
                identityToInfo.put(identity, current);
            }
        }
        return identityToInfo;
    }

    // identityToChildren maps identity -> merged children, using insertion-ordered sets for deterministic output.
    // Children resolving to the parent's own identity are dropped, so no self-loops are created.
    private static Map<String, Set<String>> mergeChildrenPerIdentity(Map<String, Set<String>> keyToChildren, Map<String, String> keyToIdentity) {
        Map<String, Set<String>> identityToChildren = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : keyToChildren.entrySet()) {
            // Children lists of several keys with one identity accumulate into the same set.
            String identity = keyToIdentity.getOrDefault(entry.getKey(), entry.getKey());
            Set<String> children = identityToChildren.computeIfAbsent(identity, k -> new LinkedHashSet<>());
            for (String child : entry.getValue()) {
                // Child keys with no DependencyInfo keep their own key, so they still appear as
                // child references.
                String childIdentity = keyToIdentity.getOrDefault(child, child);
                if (!childIdentity.equals(identity)) {
                    children.add(childIdentity);
                }
            }
        }
        return identityToChildren;
    }


    public static Set<String> getWorkspacesFromPackageJson(File packageJson, NpmPackageJson npmPackageJson) {
        Set<String> result = new HashSet<>();
        // The workspace globs are resolved against the folder that holds this package.json.
        String folder = packageJson.getParent();
        if (npmPackageJson == null) {
            return result;
        }
        List<String> workspaceFolders = npmPackageJson.getWorkspaces();
        if (workspaceFolders == null) {
            return result;
        }
        // The matches come from a disk scan, so only workspace folders that actually contain a
        // package.json are returned.
        String[] pkgJ = searchWorkspaces(folder, workspaceFolders);
        result.addAll(Arrays.asList(pkgJ));
        return result;
    }

    public static String[] searchWorkspaces(String folder, List<String> workspaceFolders) {
        String[] includes = workspaceFolders.stream().map(JsUtils::createInclude).toArray(String[]::new);
        // The scan uses the same exclude patterns as the resolver's manifest scan, so excluded
        // folders never yield workspace members.
        Collection<String> excludes = new JSDependencyResolver().getExcludesOfManifestScan();
        FilesScanner fs = new FilesScanner();
        // Returns absolute paths of every package.json under the folder that matches one of the
        // include patterns.
        return fs.getDirectoryContentWithAbsolutePath(folder,
                                                      includes,
                                                      excludes.toArray(new String[0]),
                                                      false,
                                                      false,
                                                      false);
    }

    private static String createInclude(String include) {
        include = StringUtils.removeStart(include, "./");
        include = StringUtils.removeEnd(include, "/");
        return include + "/package.json";
    }

    public static NpmPackageJson parsePackageJson(File projectPackageJson) {
        // Returns null when the file cannot be mapped. An invalid result is returned as parsed,
        // without the name check.
        NpmPackageJson parsedPackageJson = FilesUtils.mapFileToClass(projectPackageJson, NpmPackageJson.class);
        if (parsedPackageJson != null && parsedPackageJson.isValid()) {
            String name = parsedPackageJson.getName();
            if (name.matches(NON_SAFE_CHARS_REGEX)) {
                String dependencyFolderName = projectPackageJson.getParentFile().getName();
                // Example: a name "my<pkg" in folder "foo" becomes "$foo"; the "$" marks a name
                // taken from the folder.
                parsedPackageJson.setName(("$" + dependencyFolderName));
            }
        }
        return parsedPackageJson;
    }

    public static <T> T parseLsOutput(File outputFile, Class<T> dto) {
        T result = FilesUtils.mapFileToClass(outputFile, dto);
        if (result == null) {
            logger.error("error parsing ls output");
        }
        return result;
    }

    /**
     * Returns the input set itself when there are no workspace paths; otherwise it returns a new
     * set.
     */
    public static Set<String> removeWorkspaces(Set<String> jsons, Set<String> workspaceJsons) {
        if (workspaceJsons == null || workspaceJsons.isEmpty()) {
            return jsons;
        }
        // workspacePkgJsons include paths could not match the scanned package.json paths, so converting them to canonical paths
        List<String> workspacePkgJsons = workspaceJsons.stream()
                .map(path -> {
                    try {
                        // Canonical form resolves "." segments and symbolic links, so a workspace
                        // path written another way can still compare equal.
                        return new File(path).getCanonicalPath();
                    } catch (IOException e) {
                        logger.debug("Canonical path could not be found for {}", path, e);
                    }
                    // A path that cannot be canonicalized becomes null in the list.
                    return null;
                })
                .collect(Collectors.toList());
        return jsons.stream()
                .filter(bomFile -> !workspacePkgJsons.contains(Paths.get(bomFile).toString()))
                .collect(Collectors.toSet());
    }

    public static DependencyInfo createDependencyInfo(NpmPackageJson npmPackageJson, File jsonFullPath) {
        if (npmPackageJson == null || jsonFullPath == null) {
            return null;
        }
        String name = npmPackageJson.getName();
        String version = npmPackageJson.getVersion();
        // Example: name "lodash" and version "4.17.21" give "lodash-4.17.21.tgz".
        String fileName = MessageFormat.format(NPM_PACKAGE_FORMAT, name, version);
        DependencyInfo dependency = new DependencyInfo(name, fileName, version);
        // The systemPath records the package.json on disk; selectInfoPerIdentity prefers entries
        // that have one.
        dependency.setSystemPath(jsonFullPath.getPath());
        dependency.setFilename(fileName);
        dependency.setSha1(npmPackageJson.getSha1());
        dependency.setDependencyType(DependencyType.NPM);
        addAdditionalSha1(dependency);
        return dependency;
    }

    /**
     * Unlike createDependencyInfo, this sets no systemPath or sha1, does not lowercase name or
     * version, and adds no checksum entry. The dependency file points at the top folder's
     * package.json.
     */
    public static DependencyInfo createDependency(String topFolder, String version, String name) {
        DependencyInfo dependency = new DependencyInfo();
        String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(name, version, DependencyType.NPM);
        dependency.setArtifactId(MessageFormat.format(NPM_PACKAGE_FORMAT, name, version));
        dependency.setGroupId(name);
        dependency.setVersion(version);
        dependency.setAdditionalSha1(additionalSha1);
        dependency.setDependencyType(DependencyType.NPM);
        dependency.setDependencyFile(Paths.get(topFolder, "package.json").toString());
        dependency.setFilename(MessageFormat.format(NPM_PACKAGE_FORMAT, name, version));
        return dependency;

    }

    private static void addAdditionalSha1(DependencyInfo di) {
        try {
            // Name and version are lowercased first, so entries differing only in letter case get
            // the same additional sha1.
            String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(di.getGroupId().toLowerCase(), di.getVersion().toLowerCase(), DependencyType.NPM);
            if (StringUtils.isNotBlank(additionalSha1)) {
                di.setAdditionalSha1(additionalSha1);
                di.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
            }
        } catch (Exception e) {
            logger.debug("Failed to calculate additional sha1 of: {}", di.getArtifactId());
        }
    }

    /**
     * Names come from dependencies and optionalDependencies, plus devDependencies when asked. A
     * null package.json gives an empty set.
     */
    public static Set<String> extractJsonDependencyNames(NpmPackageJson pj, boolean includeDevDependencies) {
        Set<String> result = new HashSet<>();
        if (pj != null) {
            result.addAll(pj.getDependencies().keySet());
            result.addAll(pj.getOptionalDependencies().keySet());
            if (includeDevDependencies) {
                result.addAll(pj.getDevDependencies().keySet());
            }
        }
        return result;

    }

    public static Map<String, String> extractJsonDependencies(NpmPackageJson pj, boolean includeDevDependencies) {
        Map<String, String> result = new HashMap<>();
        if (pj != null) {
            result.putAll(pj.getDependencies());
            result.putAll(pj.getOptionalDependencies());
            if (includeDevDependencies) {
                // devDependencies are merged last, so a name listed there overrides the version
                // range from the earlier maps.
                result.putAll(pj.getDevDependencies());
            }
        }
        return result;

    }

    public static Set<String> findChildrenPaths(String topFolder, NpmPackageJson npmPackageJson, String path) {
        // Dev dependencies are never followed here; only runtime and optional dependencies become
        // children.
        Set<String> childrenNames = JsUtils.extractJsonDependencyNames(npmPackageJson, false);
        Set<String> childrenPaths = new HashSet<>();
        for (String child : childrenNames) {
            childrenPaths.add(lookUpChildPath(topFolder, child, path));
        }
        // Sorted into a LinkedHashSet so that callers iterate children in a stable order.
        return childrenPaths.stream().sorted().collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Mirrors Node's lookup: it tries path/node_modules/child under topFolder, then the owning
     * package of each enclosing node_modules folder, and finally falls back to top-level
     * node_modules/child.
     */
    private static String lookUpChildPath(String topFolder, String child, String path) {
        // if child folder under path's node_modules exists
        Path checkVersion = Paths.get(topFolder, path, "node_modules", child);
        String result;
        if (Files.exists(checkVersion)) {
            result = Paths.get(path, "node_modules", child).toString();
        } else {
            //find parent node_modules and repeat search there:
            Path getParentNodeModules = lookUpParentNodeModules(path);
            // if the search failed we have to return what we got
            if (getParentNodeModules != null) {
                // Example: path "node_modules/a/node_modules/c" with no nested child folder
                // retries from "node_modules/a", then from the top.
                return lookUpChildPath(topFolder, child, getParentNodeModules.toString());
            }
            result = Paths.get("node_modules", child).toString();
        }
        return result;
    }

    /**
     * Walks up one segment at a time until it finds a folder named node_modules and returns that
     * folder's parent, meaning the package that owns it.
     */
    private static Path lookUpParentNodeModules(String path) {
        // signals the end of the search
        if (path == null) {
            return null;
        }
        Path parent = Paths.get(path).getParent();
        // signals the end of the search
        if (parent == null) {
            return null;
        }
        if (parent.endsWith("node_modules")) {
            // For "node_modules/a" the parent "node_modules" has no parent of its own, so null is
            // returned and the caller falls back to the top level.
            return parent.getParent();
        } else {
            return lookUpParentNodeModules(parent.toString());
        }
    }

    public static Set<String> retrieveDirectDependencies(File pjFile, boolean includeDevDependencies) {
        NpmPackageJson pj = parsePackageJson(pjFile);
        if (pj == null) {
            // A null result, not an empty set, signals that the package.json could not be parsed.
            return null;
        }
        Set<String> jsonChildren = extractJsonDependencyNames(pj, includeDevDependencies);
        // Direct dependencies are expressed as relative node_modules paths, the same key form that
        // lookUpChildPath produces.
        Set<String> result = jsonChildren.stream().map(name-> Paths.get("node_modules", name).toString()).collect(Collectors.toSet());
        Set<String> workspacePackageJsons = getWorkspacesFromPackageJson(pjFile, pj);
        // Workspace members count as direct dependencies, keyed by their package name as it would
        // appear under node_modules.
        Set<String> workspaceDirects = workspacePackageJsons.stream().map(JsUtils::extractWorkspaceNodePath).collect(Collectors.toSet());
        result.addAll(workspaceDirects);
        // The result is sorted for stable iteration order.
        return result.stream().sorted().collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public static Map<AgentProjectInfo, Path> createProject(Collection<DependencyInfo> dependencies, File packageJson) {
        Map<AgentProjectInfo, Path> agentProjectInfoToAppPath = new HashMap<>();
        AgentProjectInfo projectInfo = new AgentProjectInfo();
        projectInfo.getDependencies().addAll(dependencies);
        String folderName = FilenameUtils.getName(packageJson.getParent());
        // The folder holding the package.json serves as both group and artifact of the project
        // coordinates, with an empty version.
        projectInfo.setCoordinates(new Coordinates(folderName, folderName, ""));
        // The map always has exactly one entry, linking the project to its package.json path.
        agentProjectInfoToAppPath.put(projectInfo, packageJson.toPath());
        return agentProjectInfoToAppPath;
    }

    private static String extractWorkspaceNodePath(String workspace) {
        File jsonFile = new File(workspace);
        String[] folderName = {jsonFile.getParentFile().getName()};
        NpmPackageJson json = parsePackageJson(jsonFile);
        if (json != null && StringUtils.isNotEmpty(json.getName())) {
            // Splitting on "/" keeps a scoped name such as "@scope/pkg" as two path segments,
            // giving node_modules/@scope/pkg.
            folderName = json.getName().split("/");
        }
        return Paths.get("node_modules", folderName).toString();
    }

    public static void enrichSha1Npm7(Map<String, DependencyInfo> key2dep, Map<String, String> keyToResolved, JsDownloader downloader) {
        for (Map.Entry<String, DependencyInfo> entry : key2dep.entrySet()) {
            String nodePath = entry.getKey();
            DependencyInfo dep = entry.getValue();
            String resolved = keyToResolved.get(nodePath);
            // Entries without a resolved URL get no sha1 work and are only logged.
            if (StringUtils.isNotBlank(resolved)) {
                // A minimal package.json carrying resolved, name and version is enough for the
                // downloader to fetch and hash the package later.
                NpmPackageJson pkg = new NpmPackageJson();
                pkg.setResolved(resolved);
                pkg.setName(dep.getGroupId());
                pkg.setVersion(dep.getVersion());
                String sha1 = dep.getSha1();
                if (StringUtils.isNotBlank(sha1)) {
                    // A sha1 that is already known is registered against its resolved URL instead
                    // of queuing a download.
                    downloader.addToDiscoveredSha1(resolved, sha1);
                } else {
                    downloader.addToSha1ThreadsCollection(dep, pkg);
                }
            } else {
                logger.debug("Problem with resolved field of {}-{}", dep.getGroupId(), dep.getVersion());
            }
        }
    }

    public static String genKey(String name, String version) {
        if (version.startsWith(NPM_PREFIX)) {
            version = version.replace(NPM_PREFIX, "");
        }
        return name + "@" + version;
    }

    public static String normalizeNpmPrefix(String prefix) {
        // The greedy pattern removes everything up to and including the last "npm:"; for example,
        // "alias@npm:lodash@4" becomes "lodash@4".
        return prefix.replaceAll(".*" + NPM_PREFIX, "");
    }

    public static Set<String> generateKeys(Map<String, String> dependencies) {
        return dependencies.entrySet().stream().map(entry -> genKey(entry.getKey(), entry.getValue())).collect(Collectors.toSet());
    }

    public static YarnDescriptor parseYarn1LockDescriptor(String s) {
        String cleanString = s.replace("\"", "");
        int ampersandIndex = cleanString.lastIndexOf("@");
        String name = cleanString.substring(0, ampersandIndex);
        String version = cleanString.substring(ampersandIndex + 1);
        return new YarnDescriptor(name, version);
    }

    /**
     * Modifies the given set in place: every package.json matched by another package.json's
     * workspace globs, or by a sibling pnpm-workspace.yaml, is removed.
     */
    public static void pkgJsonWorkspacesFilter(Set<String> packageJsons) {
        // Each matching pass narrows nonWsBoms, so a file claimed by any root stays removed.
        Set<String> nonWsBoms = new HashSet<>(packageJsons);
        for (String bomPath : packageJsons) {
            Path parent = Paths.get(bomPath).getParent();
            // A bare file name has no parent, and its base directory becomes the empty string.
            String baseDir = (parent == null) ? "" : parent.toString();
            pkgJsonWorkspacesCalc(bomPath, baseDir, nonWsBoms);
            String pnpmWsPath = Paths.get(baseDir, "pnpm-workspace.yaml").toString();
            if(Files.exists(Paths.get(pnpmWsPath))){
                pnpmWorkspaceCalc(pnpmWsPath, baseDir, nonWsBoms);
            }
        }
        Set<String> workspaces = new HashSet<>(packageJsons);
        workspaces.removeAll(nonWsBoms);
        // Whatever remains in the copy after subtracting nonWsBoms is the set of workspace members
        // found.
        if(!workspaces.isEmpty()) {
            logger.debug("Omitting 'package.json' files identified as workspaces: {}", workspaces);
        }
        packageJsons.removeAll(workspaces);
    }

    private static void pkgJsonWorkspacesCalc(String bomPath, String baseDir, Set<String> nonWsBoms) {
        NpmPackageJson pkgJson = parsePackageJson(new File(bomPath));
        if (pkgJson == null) {
            logger.warn("Failed to parse the '{}' file during the extraction of workspace configurations", bomPath);
            return;
        }
        jsWsGlobsHandling(pkgJson.getWorkspaces(), baseDir, nonWsBoms);
    }

    private static void pnpmWorkspaceCalc(String pnpmWsPath, String baseDir, Set<String> nonWsBoms) {
        PnpmWorkspaceYaml pnpmWorkspaceYaml = FilesUtils.mapYamlToTypeRef(new File(pnpmWsPath), new TypeReference<PnpmWorkspaceYaml>(){});
        if (pnpmWorkspaceYaml == null) {
            String fileContent = FilesUtils.readAsString(pnpmWsPath);
            // An unreadable file or non-blank content that failed to parse stops here. A blank
            // file falls through and is handled as if it listed no packages.
            if (fileContent == null || StringUtils.isNotBlank(fileContent)) {
                logger.warn("Failed to parse the '{}' file during the extraction of workspace configurations", pnpmWsPath);
                return;
            }
        }
        jsWsGlobsHandling(
                (pnpmWorkspaceYaml != null && !pnpmWorkspaceYaml.getPackages().isEmpty()) ?
                        pnpmWorkspaceYaml.getPackages() : Collections.singletonList("**"),
                baseDir,
                nonWsBoms
        );
    }

    private static void jsWsGlobsHandling(List<String> workspaceGlobs, String baseDir, Set<String> nonWsBoms) {
        List<String> includeGlobs = new ArrayList<>();
        List<String> excludeGlobs = new ArrayList<>();
        // Globs are prefixed with the base directory and use forward slashes, so they can be
        // matched against full directory paths.
        String dirPrefix = baseDir.isEmpty() ? baseDir : baseDir + "/";
        for (String wsGlob : workspaceGlobs) {
            // Globs starting with "!" are exclusions. Example: base "/repo" with "!packages/old"
            // gives the exclusion "/repo/packages/old".
            if (wsGlob.startsWith("!")) {
                excludeGlobs.add(FilesUtils.separatorToSlash(dirPrefix + wsGlob.substring(1)));
            } else {
                includeGlobs.add(FilesUtils.separatorToSlash(dirPrefix + wsGlob));
            }
        }
        nonWsBoms.removeIf(bom -> isJsWorkspace(includeGlobs, excludeGlobs, bom, baseDir));
    }

    private static boolean isJsWorkspace(List<String> includeGlobs, List<String> excludeGlobs, String bom, String rootDir) {
        // Matching is done on the directory that holds the package.json, not on the file path
        // itself.
        Path bomParent = Paths.get(bom).getParent();
        String bomDir = (bomParent == null) ? "" : bomParent.toString();
        // The root's own package.json is never treated as one of its workspaces, even under the
        // "**" default.
        if (bomDir.equals(rootDir)) {
            return false;
        }
        for (String pattern : excludeGlobs) {
            // Exclusions are checked first, so an excluded directory stays a non-workspace even
            // when an include also matches.
            if (PathMatcherUtils.checkGlobMatch(bomDir, pattern, true)) {
                return false;
            }
        }
        for (String pattern : includeGlobs) {
            if (PathMatcherUtils.checkGlobMatch(bomDir, pattern, true)) {
                return true;
            }
        }
        return false;
    }

    public static String normalizePkgName(String pkgName) {
        // Names without "npm:" are returned unchanged; otherwise everything through the last
        // "npm:" is stripped.
        if (pkgName.contains(NPM_PREFIX)) {
            return JsUtils.normalizeNpmPrefix(pkgName);
        }
        return pkgName;
    }
}
