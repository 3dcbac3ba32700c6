/*
 * Turns conda environment files into a dependency tree by building a throwaway conda environment
 * from each file, reading what got installed, and then deleting it. For each file,
 * resolveDependencies calls collect, then collectDeps, then resolve. Inside resolve, pip packages
 * (downloaded through PipDependencyResolver) and conda package archives are merged into one
 * name-keyed map. Direct names from `pip list` and the manifest, plus a parent-to-children map
 * from pipdeptree, then shape that map into a tree. Every failure path records the manifest
 * through addManifestFailure and reports through handleFailErrorLevel with a level of "error" or
 * "preStep", then yields an empty or flat result instead of throwing.
 */
package org.lorlerix.agent.dependency.resolver.conda;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.dependency.resolver.conda.dto.CondaPackage;
import org.lorlerix.agent.dependency.resolver.conda.dto.DependenciesSection;
import org.lorlerix.agent.dependency.resolver.conda.dto.EnvironmentYaml;
import org.lorlerix.agent.dependency.resolver.conda.dto.PackageIndex;
import org.lorlerix.agent.dependency.resolver.conda.dto.PackageMetadata;
import org.lorlerix.agent.dependency.resolver.conda.dto.PipDep;
import org.lorlerix.agent.dependency.resolver.conda.dto.PipInfo;
import org.lorlerix.agent.dependency.resolver.python.PipDependencyResolver;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.UniqueNamesGenerator;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Resolution runs only when the conda.resolveDependencies flag is on; recommendationHandler sets
 * that flag when it sees an environment file.
 */
@EnableDependencyResolver(enableFlags = {"conda.resolveDependencies"})
@EnableRecommendation(prefix = "conda")
public class CondaDependencyResolver extends AbstractDependencyResolver {
    private final Logger logger = LoggerFactory.getLogger(CondaDependencyResolver.class);

    private static final String CONDA = "conda";
    private static final String ENV_YML = "environment.yml";
    private static final String ENV_YAML = "environment.yaml";
    // The %s is filled with UniqueNamesGenerator.createUniqueString(6), so several resolutions can
    // write requirement files into the same folder without clashing.
    private static final String REQ_TXT_TEMPLATE = ".ws-temp-%s-requirements.txt";

    // Only the properties constructor sets this field; the no-arg constructor leaves it unset.
    private PipDependencyResolver pipResolver;
    // Three states: null means conda has not been probed yet, and true or false holds the cached
    // result of `conda --version`.
    private Boolean isCondaInstalled;

    public CondaDependencyResolver() {
        super();
    }

    public CondaDependencyResolver(Map<String, Object> properties) {
        super();
        this.pipResolver = new PipDependencyResolver(properties);
        this.isCondaInstalled = null;
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        return new ArrayList<>();
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        for (String path : filesSet) {
            // Path.endsWith compares whole name components, so "app/environment.yml" matches but
            // "my-environment.yml" does not.
            if (Paths.get(path).endsWith(ENV_YML) || Paths.get(path).endsWith(ENV_YAML)) {
                // putIfAbsent keeps any value the user already set for the flag, including false.
                params.putIfAbsent("conda.resolveDependencies", true);
                logger.info("{} file/folder detected", path);
            }
        }
    }

    @Override
    public Collection<String> getExcludesOfManifestScan() {
        return new LinkedList<>();
    }

    @Override
    public DependencyType getDependencyType() {
        return DependencyType.CONDA;
    }

    @Override
    public String getDependencyTypeName() {
        return "Conda";
    }

    @Override
    public String[] getBomPattern() {
        return new String[]{
                "**/" + ENV_YML,
                "**/" + ENV_YAML
        };
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Arrays.asList(
                ENV_YML,
                ENV_YAML
        );
    }

    @Override
    protected Collection<String> getLanguageExcludes() {
        return new HashSet<>();
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return new ArrayList<>();
    }

    @Override
    public String[] getValidateCommandParams() {
        return new String[]{CONDA, "--version"};
    }

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        logger.debug("CondaDependencyResolver - resolveDependencies - START - {}", topLevelFolder);

        // When conda is missing, one failure is recorded at topLevelFolder/environment.yml,
        // whatever the actual bom files are named, and nothing is resolved.
        if (!condaInstalled()) {
            logger.warn("conda is not installed, not resolving environment.yml files {}", bomFiles.toString());
            logger.debug("CondaDependencyResolver - resolveDependencies - END - conda not installed");
            handleFailErrorLevel("conda is not installed", "error");
            addManifestFailure(Paths.get(topLevelFolder, ENV_YML).toString());
            return new ResolutionResult(Collections.emptyList(), Collections.emptyList(), getDependencyType(), topLevelFolder);
        }
        List<DependencyInfo> deps = new ArrayList<>();
        // Each bom file is resolved on its own and the results are concatenated; the same package
        // found in two files appears twice.
        for (String file : bomFiles) {
            deps.addAll(collect(file));
        }

        logger.debug("CondaDependencyResolver - resolveDependencies - END - {}", topLevelFolder);
        return new ResolutionResult(deps, Collections.emptyList(), getDependencyType(), topLevelFolder);
    }

    // Runs the probe at most once per instance; later calls return the cached Boolean.
    boolean condaInstalled() {
        if (isCondaInstalled != null) {
            return isCondaInstalled;
        }
        isCondaInstalled = new Command(".", CONDA, "--version").execute();
        return isCondaInstalled;
    }

    Collection<DependencyInfo> collect(String envYamlPath) {
        EnvironmentYaml envYaml = CondaUtils.parseEnvironmentYml(envYamlPath);
        // A null from the parser means the file could not be read as an environment file; this is
        // reported at level "error".
        if (envYaml == null) {
            String err = String.format("failed to parse %s", envYamlPath);
            logger.warn(err);
            logger.debug("CondaDependencyResolver - failed to parse {}", envYamlPath);
            handleFailErrorLevel(err, "error");
            addManifestFailure(envYamlPath);
            return Collections.emptyList();
        }

        Collection<DependencyInfo> depTree = collectDeps(envYaml);
        int treeSize = DependencyInfoUtils.countTreeSize(depTree);
        logger.debug("CondaDependencyResolver tree size - {}", treeSize);
        return depTree;
    }

    Collection<DependencyInfo> collectDeps(EnvironmentYaml envYaml) {
        String envYamlPath = envYaml.getPath();
        String envPrefix = CondaUtils.createEnvironment(envYamlPath);
        // A null prefix means conda could not build the environment; this is reported at level
        // "preStep" rather than "error".
        if (envPrefix == null) {
            String err = String.format("failed to created temporary conda environment from %s", envYamlPath);
            logger.warn(err);
            logger.debug("CondaDependencyResolver - failed to create environment");
            handleFailErrorLevel(err, "preStep");
            addManifestFailure(envYamlPath);
            return Collections.emptyList();
        }

        try {
            return resolve(envPrefix, envYaml);
        } catch (Exception e) {
            logger.debug("CondaDependencyResolver - error during resolution: " + e);
            logger.warn("failed to resolve dependencies");
            handleFailErrorLevel(e.getMessage(), "error");
            addManifestFailure(envYamlPath);
            return Collections.emptyList();
        } finally {
            // The temporary environment folder is removed whether resolve returns or throws; the
            // returned collection is already built by then, so deleting does not affect it.
            FileUtils.deleteQuietly(new File(envPrefix));
        }
    }

    Collection<DependencyInfo> resolve(String envPrefix, EnvironmentYaml envYaml) {
        // An empty pipBin means the environment has no pip; every pip step then gives empty
        // results, and only conda archives feed the map.
        String pipBin = findPipBinary(envPrefix);
        Map<String, DependencyInfo> depsInfo = enrichDependencies(pipBin, envPrefix, envYaml);

        try {
            Set<String> directDeps = extractDirectDeps(pipBin, envYaml);
            Map<String, Set<String>> deps2Children = extractDeps2Children(pipBin);
            // Runs before the check below, so deps2Children is empty only when depsInfo is empty
            // too. For example, with no pip and no found archives, manifest names fill directDeps
            // but the map stays empty, and a failure is recorded.
            addMissingCondaDeps(directDeps, deps2Children, depsInfo);
            if (!directDeps.isEmpty() && deps2Children.isEmpty()) {
                addManifestFailure(envYaml.getPath());
            }

            return DependencyInfoUtils.buildHierarchyTreeDeduped(directDeps, deps2Children, depsInfo);
        } catch (Exception e) {
            logger.warn("CondaDependencyResolver - failed to build hierarchy tree, will reflect flat list");
            // If building the tree throws, the merged packages are returned flat, without parent
            // links.
            return depsInfo.values();
        }
    }

    // Returns the pip path with no extension on every OS, so fetchDeps can append "deptree" to
    // reach pipdeptree in the same folder. Example: prefix C:\env checks C:\env\Scripts\pip.exe
    // and returns C:\env\Scripts\pip. Returns an empty string when pip is absent.
    String findPipBinary(String envPrefix) {
        String binFolder, pip;
        if (OsUtils.isWindows()) {
            binFolder = Paths.get(envPrefix, "Scripts").toString();
            pip = "pip.exe";
        } else {
            binFolder = Paths.get(envPrefix, "bin").toString();
            pip = "pip";
        }
        String pipPath = Paths.get(binFolder, pip).toString();
        return new File(pipPath).exists() ? Paths.get(binFolder, "pip").toString() : "";
    }

    Map<String, DependencyInfo> enrichDependencies(String pipBin, String envPrefix, EnvironmentYaml envYaml) {
        // Pip entries go in first, and enrichCondaDeps only adds names not already present, so a
        // pip entry wins over a conda package with the same key.
        Map<String, DependencyInfo> depsInfo = enrichPipDeps(envPrefix, pipBin);
        enrichCondaDeps(depsInfo, envPrefix, envYaml);

        return depsInfo;
    }

    Map<String, DependencyInfo> enrichPipDeps(String envPrefix, String pipBin) {
        Map<String, DependencyInfo> depsInfo = new HashMap<>();
        if (pipBin.isEmpty()) {
            return depsInfo;
        }

        try {
            // The pip section comes from `conda env export` of the built environment, not the
            // original file, so it lists what was actually installed.
            EnvironmentYaml allDepsYaml = getAllDepsYaml(envPrefix);
            if (allDepsYaml == null) {
                logger.debug("CondaDependencyResolver - Failed to extract pip deps section");
                return depsInfo;
            }

            List<String> pipSection = allDepsYaml.getDependenciesSection().getPipSection();
            if (pipSection.isEmpty()) {
                return depsInfo;
            }

            // The requirements file is created in the folder of the exported YAML output.
            File requirementsTxt = createTempFile(allDepsYaml.getPath());
            FileUtils.writeLines(requirementsTxt, pipSection);

            pipResolver.setCondaProps(pipBin);
            List<String> lines = pipResolver.runPipDownload(requirementsTxt.getAbsolutePath(), true);
            // An empty download result is passed to the pip failure handler, but collection from
            // the package folder still goes ahead.
            if (lines.isEmpty()) {
                pipResolver.pipDownloadFailedHandler(requirementsTxt.getAbsolutePath());
            }

            Collection<DependencyInfo> deps = new LinkedList<>(pipResolver.collectDependenciesFromFolder(new File(pipResolver.getTempDirPackages()),
                    requirementsTxt.getAbsolutePath()));

            for (DependencyInfo di : deps) {
                // pipdeptree entries are dropped, matching the `-e pipdeptree` exclusion in
                // fetchDeps.
                if (!di.getGroupId().equals("pipdeptree")) {
                    // Keys are normalised to lowercase with underscores (for example "Foo-Bar"
                    // becomes "foo_bar") so they line up with the names pipdeptree and `pip list`
                    // report.
                    depsInfo.put(di.getGroupId().replace("-", "_").toLowerCase(), di);
                }
            }
        } catch (Exception e) {
            logger.warn("failed to resolve pip dependencies");
            logger.debug("CondaDependencyResolver - error - {}", e.getMessage());
        }

        return depsInfo;
    }

    void enrichCondaDeps(Map<String, DependencyInfo> depsInfo, String envPrefix, EnvironmentYaml envYaml) {
        List<CondaPackage> condaPackages = CondaUtils.getPackages(envPrefix);
        for (CondaPackage pkg : condaPackages) {
            String name = pkg.getMetadata().getName();
            // Conda names are used exactly as metadata gives them, so the pip key "foo_bar" and
            // the conda name "foo-bar" stay as two separate entries.
            if (!depsInfo.containsKey(name)) {
                DependencyInfo d = createDepInfo(envYaml, pkg);
                // createDepInfo returns null when no archive file exists, and such packages are
                // left out.
                if (d != null) {
                    depsInfo.put(name, d);
                }
            }
        }
    }

    // Mutates both directDeps and deps2Children in place; each key in depsInfo that pipdeptree did
    // not report becomes a childless root.
    void addMissingCondaDeps(Set<String> directDeps, Map<String, Set<String>> deps2Children, Map<String, DependencyInfo> depsInfo) {
        for (Map.Entry<String, DependencyInfo> dep : depsInfo.entrySet()) {
            // conda deps not part of pip tree should be considered as direct deps
            if (!deps2Children.containsKey(dep.getKey())) {
                deps2Children.put(dep.getKey(), new HashSet<>());
                directDeps.add(dep.getKey());
            }
        }
    }

    Set<String> extractDirectDeps(String pipBin, EnvironmentYaml envYaml) {
        Set<String> directs = new HashSet<>();

        if (!pipBin.isEmpty()) {
            // `--not-required` limits the listing to packages that no other installed package
            // requires, which makes them top-level.
            Command pipListCmd = new Command(".", pipBin, "list", "--format=json", "--not-required", "--disable-pip-version-check");
            pipListCmd.execute();
            if (pipListCmd.isErrorInProcess()) {
                logger.warn("CondaDependencyResolver - Failed to extract direct dependencies");
            } else {
                // The command output is read from its output file as a JSON array of PipInfo.
                PipInfo[] directsInfo = FilesUtils.mapFileToClass(pipListCmd.getOutputFile(), PipInfo[].class);
                for (PipInfo direct: directsInfo) {
                    directs.add(direct.getDirectName());
                }
            }
        }

        Set<String> addedFromManifest = new HashSet<>();
        DependenciesSection section = envYaml.getDependenciesSection();
        if (section != null) {
            // add any dependency found in `environment.yml` but is missing from `pip list`
            for (String spec : section.getCondaDependencies()) {
                // Conda specs are reduced to bare names; for example a spec with a version
                // constraint yields just the package name.
                String name = CondaUtils.dependencyNameFromMatchSpec(spec);
                if (!directs.contains(name)) {
                    directs.add(name);
                    addedFromManifest.add(name);
                }
            }

            for (String spec : section.getPipSection()) {
                String trimmed = spec.trim();
                // Pip option lines (starting with "-", such as "-r file") and URL requirements are
                // skipped because they name no package.
                if (trimmed.startsWith("-") || trimmed.contains("://")) {
                    continue;
                }
                // Hyphens become underscores to match the pip key form, so "my-pkg" becomes
                // "my_pkg".
                String name = CondaUtils.dependencyNameFromMatchSpec(trimmed).replace("-", "_");
                if (!directs.contains(name)) {
                    directs.add(name);
                    addedFromManifest.add(name);
                }
            }
        }

        if (!addedFromManifest.isEmpty()) {
            logger.debug("CondaDependencyResolver - added direct dependencies from manifest that were missing from pip list: {}", addedFromManifest);
        }

        return directs;
    }

    // Maps each package name from pipdeptree to its children; if a name appears twice, the later
    // entry overwrites the earlier one.
    Map<String, Set<String>> extractDeps2Children(String pipBin) {
        Map<String, Set<String>> deps2Children = new HashMap<>();
        if (pipBin.isEmpty()) {
            return deps2Children;
        }

        for (PipDep pd : fetchDeps(pipBin)) {
            deps2Children.put(pd.getName(), pd.getChildren());
        }

        return deps2Children;
    }

    File createTempFile(String envYamlPath) {
        // the temp file is placed in the same directory as the environment file
        String envYamlDir = Paths.get(envYamlPath).getParent().toString();
        String name = String.format(REQ_TXT_TEMPLATE, UniqueNamesGenerator.createUniqueString(6));
        File f = new File(envYamlDir, name);
        // The file is removed only when the JVM exits, not once resolution finishes.
        f.deleteOnExit();
        return f;
    }

    // Conda entries fill artifactId, while pip entries are keyed by groupId in enrichPipDeps.
    DependencyInfo createDepInfo(EnvironmentYaml envYaml, CondaPackage pkg) {
        PackageMetadata metadata = pkg.getMetadata();
        PackageIndex idx = pkg.getIndex();

        DependencyInfo d = new DependencyInfo();
        d.setDependencyType(DependencyType.CONDA);
        d.setArtifactId(metadata.getName());
        d.setVersion(metadata.getVersion());
        d.setDependencyFile(envYaml.getPath());
        d.setArchitecture(idx.getArch());

        String systemPath = getSystemPath(metadata);
        if (systemPath == null) {
            logger.debug("CondaDependencyResolver - no archive file found for {}:{}, skipping",
                    metadata.getName(), metadata.getVersion());
            return null;
        }
        d.setSystemPath(systemPath);
        d.setFilename(Paths.get(systemPath).getFileName().toString());

        // Both hashes need systemPath and version to be set first.
        calcSha1(d);
        calcAdditionalSha1(d);

        return d;
    }

    // Prefers the recorded tarball path. Otherwise it tries the extracted folder plus ".conda", so
    // "/pkgs/x-1.0-0" becomes "/pkgs/x-1.0-0.conda". It returns null when neither path is a
    // regular file.
    String getSystemPath(PackageMetadata metadata) {
        String tarballFullPath = metadata.getPackageTarballFullPath();
        if (tarballFullPath != null && Files.isRegularFile(Paths.get(tarballFullPath))) {
            return tarballFullPath;
        }

        // fall back to a `.conda` archive next to the extracted package folder
        String extractedPackageDir = metadata.getExtractedPackageDir();
        if (extractedPackageDir != null) {
            String condaPath = extractedPackageDir + ".conda";
            if (Files.isRegularFile(Paths.get(condaPath))) {
                return condaPath;
            }
        }

        return null;
    }

    List<PipDep> fetchDeps(String pipBin) {
        // Installs a pinned pipdeptree into the temporary environment; it is removed along with
        // the environment in collectDeps.
        Command pipInstallPipdeptreeCmd = new Command(".", pipBin, "install", "pipdeptree==2.3.3");
        pipInstallPipdeptreeCmd.execute();
        if (pipInstallPipdeptreeCmd.isErrorInProcess()) {
            logger.debug("CondaDependencyResolver - Failed to install pipdeptree");
            return Collections.emptyList();
        }

        // "…/pip" plus "deptree" gives "…/pipdeptree" in the same bin folder, which is why
        // findPipBinary drops ".exe".
        String pipDepTree = pipBin + "deptree";
        Command pipDepTreeCmd = new Command(".", pipDepTree, "--json", "-e", "pipdeptree");
        pipDepTreeCmd.execute();
        // Any install or run failure yields an empty list, which leaves the tree without pip
        // parent-child links.
        if (pipDepTreeCmd.isErrorInProcess()) {
            logger.debug("CondaDependencyResolver - Failed to run pipdeptree");
            return Collections.emptyList();
        }

        PipDep[] depsList = FilesUtils.mapFileToClass(pipDepTreeCmd.getOutputFile(), PipDep[].class);
        return Arrays.asList(depsList);
    }

    EnvironmentYaml getAllDepsYaml(String envPrefix) {
        // Export output is captured in the command's output file and parsed like a normal
        // environment file; any process error returns null.
        Command condaEnvExport = new Command(".", CONDA, "env", "export", "-p", envPrefix);
        condaEnvExport.execute();
        if (condaEnvExport.isErrorInProcess()) {
            return null;
        }

        String exportEnvYamlPath = condaEnvExport.getOutputFile().getAbsolutePath();
        return CondaUtils.parseEnvironmentYml(exportEnvYamlPath);
    }

    void calcSha1(DependencyInfo d) {
        try {
            File packageTar = new File(d.getSystemPath());
            String sha1 = DependencyCalculator.calculateSHA1(packageTar);
            d.setSha1(sha1);
        } catch (Exception e) {
            String name = d.getArtifactId();
            String version = d.getVersion();
            logger.debug("CondaDependencyResolver - calcSha1 - failed to calculate sha1 for {}:{}", name, version, e);
        }
    }

    void calcAdditionalSha1(DependencyInfo d) {
        String name = d.getArtifactId();
        String version = d.getVersion();

        // Computed from name, version and type only, not from the archive contents, so it is set
        // even when calcSha1 failed.
        String sha1 = DependencyInfoUtils.calculateAdditionalSha1(name, version, DependencyType.CONDA);
        d.setAdditionalSha1(sha1);
    }

    void handleFailErrorLevel(String reason, String level) {
        // Produces messages such as "conda.resolveDependencies=true, but conda is not installed",
        // then passes the level through unchanged.
        String err = String.format("%s=true, but %s", "conda.resolveDependencies", reason);
        failErrorLevelHandler.handleFailErrorLevel(err, logger, level, isImpactAnalysisEnabled);
    }

    @Override
    protected Map<String, Set<String>> rearrangeTopFolders(Set<String> allBoms) {
        return null;
    }
}
