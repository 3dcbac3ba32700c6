/*
 * Resolves the Python dependencies of a Pipfile project by running the pipenv command-line tool
 * and turning its output into DependencyInfo trees. collectDependenciesOfResolver derives the
 * project folder from the manifest path. runPipEnvAlgorithm then may run a sync or install
 * pre-step, parses the Pipfile and the `pipenv graph --json` output, exports pinned requirements,
 * downloads the artifacts into a temp folder and builds DependencyInfo from those files. When the
 * graph is usable, the Pipfile's direct dependencies and a name-to-children map feed a
 * deduplicated hierarchy build; otherwise a flat list is returned, unless Requires-Dist metadata
 * from the downloaded artifacts can rebuild the graph. The flatRes field, set once parsing results
 * are known, raises the severity of later command and download failures, and each outcome is
 * recorded through scaRes project results.
 */
package org.lorlerix.agent.dependency.resolver.python;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.python.model.pipenv.PipenvGraph;
import org.lorlerix.agent.dependency.resolver.python.model.pipenv.PipenvGraphPackage;
import org.lorlerix.agent.dependency.resolver.python.model.pipenv.Pipfile;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.scaResults.dto.CmdRes;
import org.lorlerix.utils.scaResults.enums.LevelEnum;
import org.lorlerix.utils.scaResults.enums.ResTypeEnum;

@EnableRecommendation(prefix = "python")
@EnableDependencyResolver(enableFlags = {"python.resolveDependencies"}, disableFlags = {"quickMode"})
public class PipEnvDependencyResolver extends AbstractPythonDependencyResolver {

    private static final String GRAPH = "graph";
    private static final String RUN = "run";
    private static final String DEV = "--dev";
    private static final String LOCK = "lock";
    private static final String SYNC = "sync";
    // Newer pipenv option for exporting only dev packages; when stderr contains NO_SUCH_OPTION,
    // getLockRequirementsDev retries with DEV instead.
    private static final String DEV_ONLY = "--dev-only";
    private static final String NO_SUCH_OPTION = "no such option";
    // Passed to pipenv commands through disablePipEnvVerbosity; a value of -1 quiets pipenv's own
    // notices so the output lines can be read as data.
    private static final String PIPENV_VERBOSITY = "PIPENV_VERBOSITY";
    private static final String MINUS_1 = "-1";
    private final Logger logger = LoggerFactory.getLogger(PipEnvDependencyResolver.class);

    // When true, runPipEnvAlgorithm runs sync/install before reading the graph, because `pipenv
    // graph` reports what is installed in the environment.
    private boolean runPreStep;
    // Adds --dev to the sync, install, lock and requirements commands, and selects the dev branch
    // of the `lock -r` export.
    private boolean installDevDeps;
    // Only decides whether the Pipfile's dev-packages count as direct dependencies when the tree
    // is built.
    private boolean includeDevDeps;
    // Manifest path of the current run; set on each collectDependenciesOfResolver call and used as
    // the key of every scaRes report.
    private String bomFile = "";
    // True when the Pipfile or the graph could not be parsed, so the result would be flat; it
    // raises failure levels and is cleared if the metadata fallback recovers a hierarchy.
    private boolean flatRes = false;

    // Each of the four property keys must be present with a Boolean value, since the casts unbox
    // them and a missing key fails here.
    public PipEnvDependencyResolver(Map<String, Object> properties) {
        super(properties);
        this.ignorePipEnvInstallErrors = (boolean)properties.get("python.IgnorePipenvInstallErrors");
        this.runPreStep = (boolean)properties.get("python.runPipenvPreStep");
        this.installDevDeps = (boolean)properties.get("python.pipenvDevDependencies");
        this.includeDevDeps = (boolean)properties.get("python.includePipenvDevDependencies");
    }

    // Leaves the three flags declared in this class at false.
    public PipEnvDependencyResolver() {
    }

    @Override
    public Collection<DependencyInfo> collectDependenciesOfResolver(String bomFile) {
        // A fresh unique temp folder for each manifest; both requirements.txt and the downloaded
        // artifacts are placed in it.
        tempDirPackages = FilesUtils.createTmpFolder(true, TempFolders.UNIQUE_PYTHON_TEMP_FOLDER);
        // Backslashes are replaced one-for-one, so indices still line up with the original string:
        // "C:\proj\Pipfile" becomes "C:/proj/Pipfile", the last "/" is at 7, and the folder is
        // "C:\proj". The path must contain a separator, or lastIndexOf returns -1 and substring
        // throws.
        String currentTopLevelFolder = bomFile.substring(0,bomFile.replaceAll("\\\\", "/").lastIndexOf("/"));
        this.bomFile = bomFile;
        Collection<AgentProjectInfo> projects = collectDependencies(currentTopLevelFolder);
        // Null from the algorithm marks a failed resolution and is passed through unchanged, so
        // the caller can tell it apart from an empty result.
        if (projects == null) {
            return null;
        }
        // Only the top-level dependencies of each project are flattened here; their children stay
        // nested inside them.
        Collection<DependencyInfo> dependencies = projects.stream()
                .flatMap(project -> project.getDependencies().stream())
                .collect(Collectors.toList());
        return dependencies;
    }

    @Override
    public boolean isPackageManagerInstalled(String rootDirectory) {
        Command cmd;
        // The probe succeeds or fails on whether `pipenv --version` executes; the first output
        // line is logged only for diagnostics.
        cmd = new Command(rootDirectory,"pipenv","--version");
        applyValidationTimeout(cmd);
        cmd.setAppendFailure(false);
        boolean success = cmd.execute();
        List<String> pipEnv = cmd.getOutputLines();
        if (!pipEnv.isEmpty()) {
            String pipEnvVersion = pipEnv.get(0);
            logger.info("pipEnv -V result : {}", pipEnvVersion);
        }
        return success;
    }

    @Override
    public Set<String> getPackageManagers() {
        return new HashSet<>(Collections.singletonList("pipenv"));
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Collections.singletonList("Pipfile");
    }

    @Override
    public String getDependencyTypeName() {
        return "pipenv".toUpperCase();
    }

    @Override
    public String[] getBomPattern() {
        String[] bomPattern = super.getBomPattern();
        return Arrays.stream(bomPattern).filter(patterns -> patterns.endsWith("Pipfile")).toArray(String[]::new);
    }

    @Override
    public String[] getDefaultBomPattern() {
        return new String[] {"**/*Pipfile"};
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String,Object> params) {
        // The first non-excluded Pipfile is enough; putIfAbsent keeps any value the user already
        // set, and the loop stops there.
        for (String file : filesSet) {
            if (!isExcludedTargetFolder(file) && file.endsWith("Pipfile")) {
                logger.info("{} file/folder detected", file, "python.resolveDependencies", Boolean.TRUE);
                params.putIfAbsent("python.resolveDependencies", true);
                break;
            }
        }
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        List<String> includes = new LinkedList<>();
        includes.add("**/*Pipfile");
        return includes;
    }

    private Collection<AgentProjectInfo> collectDependencies(String topLevelFolder) {
        // Per-manifest state is reset before any command runs, because every Command below uses
        // topLevelFolder as its working directory.
        this.githubDependencies = new LinkedList<>();
        this.githubFileNames = new HashSet<>();
        this.topLevelFolder = topLevelFolder;
        // Unlike tempDirPackages, this folder is created once and kept for later manifests handled
        // by the same instance.
        if (tempDirEditablePackages == null) {
            tempDirEditablePackages = FilesUtils.createTmpFolder(false, TempFolders.UNIQUE_PYTHON_TEMP_FOLDER);
        }
        List<DependencyInfo> dependencies = runPipEnvAlgorithm();
        if (dependencies == null) {
            return null;
        }
        // A new empty list for each run, handed to fixDependencyInfoIfMissing.
        List<String> preventCircularDependencies = new LinkedList<>();
        fixDependencyInfoIfMissing(dependencies, preventCircularDependencies);
        if (enableImpactAnalysis) {
            // Impact-analysis failures are swallowed and logged at debug level, so they cannot
            // discard the resolved dependencies.
            try {
                findEUAPathsForEachDependency(dependencies);
            } catch (Exception e) {
                logger.debug("Failed to find EUA paths");
            }
        }
        return getSingleProjectList(dependencies);
    }

    private List<DependencyInfo> runPipEnvAlgorithm() {
        try {
            // Starts true and is cleared if either the Pipfile or the graph fails to parse; it
            // decides between the hierarchy build and the flat result.
            boolean sucessParsing = true;
            if (this.runPreStep) {
                logger.info("Running PipEnv PreStep");
                runPreStep();
            }
            logger.info("Running dependency tree with 'pipenv graph'");
            Path pipFilePathTemp = Paths.get(topLevelFolder, "Pipfile");
            String pipfilePath = pipFilePathTemp.toString();
            Pipfile pipFile = parsePipFile(pipFilePathTemp.toFile());
            if(pipFile == null) {
                logger.warn("Parsing pipfile failed");
                scaRes.addProjRes(bomFile, "pipenv", LevelEnum.INFO, ResTypeEnum.FILE_PARSING, "Failed to parse *" + pipfilePath + "* file", true);
                sucessParsing = false;
            }
            // An empty list stands for every graph failure: the command failing, no output file,
            // or JSON that cannot be read.
            List<PipenvGraph> pipenvGraphDeps = parsePipEnvGraph();
            if(pipenvGraphDeps.isEmpty()) {
                sucessParsing = false;
            }
            // Set before downloading so that the requirement export and download steps know
            // whether a failure leaves anything to fall back on.
            flatRes = !sucessParsing;
            // Builds pip pins from the graph, e.g. a node with key "requests" and version "2.31.0"
            // gives "requests==2.31.0" after the key passes through reFormatPipArtifact; the set
            // drops repeats.
            Set<String> dependencyNamesVersions = pipenvGraphDeps.stream()
                    .map(dep -> reFormatPipArtifact(dep.getPackageInfo().getKey()) + "==" + dep.getPackageInfo().getVersion())
                    .collect(Collectors.toSet());
            String tempDirPackages = downloadDependencyBinaries(dependencyNamesVersions);
            // In flat mode a null folder means nothing was downloaded, so only the fallback result
            // is recorded; otherwise the graph can still drive the tree and an empty path is used
            // for the folder scan.
            if (tempDirPackages == null) {
                if (flatRes) {
                    addFallbackUsedResult();
                    return null;
                }
                tempDirPackages = "";
            }
            // Collect files from folder, and build dependencyInfo
            File binariesFolder = new File(tempDirPackages);
            List<DependencyInfo> flatDependencies = collectDependenciesFromFolder(binariesFolder, pipfilePath);
            // The metadata rebuild needs flat mode, downloaded files and a parsed Pipfile for the
            // direct names; it is adopted only if some node gained a child, since an all-leaf
            // graph adds nothing to the flat list.
            if (flatRes && !flatDependencies.isEmpty() && pipFile != null) {
                List<PipenvGraph> metadataGraph = buildGraphFromArtifactMetadata(binariesFolder, flatDependencies);
                if (metadataGraph.stream().anyMatch(node -> !node.getDependencies().isEmpty())) {
                    logger.info("Recovered dependency hierarchy from downloaded artifact metadata (Requires-Dist)");
                    pipenvGraphDeps = metadataGraph;
                    sucessParsing = true;
                    flatRes = false;
                }
            }
            // Reported only after the metadata attempt, so a run whose hierarchy was recovered is
            // not marked as a fallback.
            if (flatRes) {
                addFallbackUsedResult();
            }
            List<DependencyInfo> dependencyTreeFinal = flatDependencies;
            if (sucessParsing) {
                // Build dependency tree
                logger.debug("Parsing successful, creating hierarchy tree");
                // Order matters: validateDirects adds unmatched graph roots into allDirectDeps,
                // and that grown set is what buildHierarchyTreeDeduped starts from.
                Set<String> allDirectDeps = getDirectDependencies(pipFile, this.includeDevDeps);
                Map<String, Set<String>> dependencyToChildren = getDependencyToChildren(pipenvGraphDeps);
                validateDirects(allDirectDeps, dependencyToChildren);
                Map<String, DependencyInfo> allDependencyInfoFlat = enrichDependenciesPipEnv(pipenvGraphDeps, flatDependencies);
                dependencyTreeFinal = (List<DependencyInfo>) DependencyInfoUtils.buildHierarchyTreeDeduped(allDirectDeps, dependencyToChildren, allDependencyInfoFlat);
            } else {
                failErrorLevelHandler.handleFailErrorLevel("Dependency tree resolution failed, code will return flat tree", logger, "error", enableImpactAnalysis);
            }
            return dependencyTreeFinal;
        } catch (Exception e) {
            logger.error("Error occurred while running pipenv resolution: {}", e.getMessage());
            logger.debug(e.toString());
            failErrorLevelHandler.handleFailErrorLevel("Error occurred while running pipenv resolution: " + e.getMessage(), logger, "error", enableImpactAnalysis);
            scaRes.addProjRes(bomFile, "pipenv", LevelEnum.ERROR, ResTypeEnum.EXCEPTION, "Error occurred while resolving the *" + bomFile + "* file. Error:" + "<br>" + e.getMessage());
            addManifestFailure(bomFile);
            return null;
        }
    }

    private void addFallbackUsedResult() {
        scaRes.addProjRes(bomFile, "pipenv", LevelEnum.INFO, ResTypeEnum.FALLBACK_USED, "Fallback is used for *" + bomFile + "* project, returns dependencies as flat list with no dependency hierarchy", true);
    }

    private void runPreStep() {
        boolean success = true;
        // With an index URL configured, sync is skipped in favour of install, which can pass the
        // URL with -i; without one, install runs only after sync fails.
        if (!this.pythonIndexUrl.isEmpty()) {
            logger.debug("pythonIndexUrl was configured, running pipenv install");
            success = runPreStepInstall();
        } else {
            boolean isSyncFailed = runPreStepSync();
            if (isSyncFailed) {
                logger.debug("pipenv sync failed, running pipenv install");
                success = runPreStepInstall();
            }
        }
        // A failed pre-step is reported at INFO level only; resolution carries on with whatever
        // environment exists.
        if(!success) {
            scaRes.addProjRes(bomFile, "pipenv", LevelEnum.INFO, ResTypeEnum.CMD_EXECUTE, "Failed to run *pipenv sync* and/or *pipenv install* for *" + bomFile + "* file");
        }
    }

    private boolean runPreStepSync() {
        List<String> pipenvSyncCmd = new ArrayList<>(Arrays.asList("pipenv", "sync"));
        if (this.installDevDeps) {
            pipenvSyncCmd.add(DEV);
        }
        // Inverted result: true means the sync failed, which is how runCmdReturnLines signals
        // failure with null.
        return runCmdReturnLines(pipenvSyncCmd, null) == null;
    }
    //<name, <children>>
    private Map<String, Set<String>> getDependencyToChildren(List<PipenvGraph> pipenvGraphDeps) {
        logger.debug("getDependencyToChildren - Start");
        // Both the parent keys and the child keys go through reFormatPipArtifact so they compare
        // equal to the direct names from getDirectDependencies; a key repeated in the graph keeps
        // its last child set.
        Map<String, Set<String>> dependencyToChildren = new HashMap<>();
        for (PipenvGraph pipenvGraph : pipenvGraphDeps) {
            String key = reFormatPipArtifact(pipenvGraph.getPackageInfo().getKey());
            Set<String> children = pipenvGraph.getDependencies().stream()
                    .map(dep -> reFormatPipArtifact(dep.getKey()))
                    .collect(Collectors.toSet());
            dependencyToChildren.put(key, children);
            logger.debug("{}:  {}", key, children);
        }
        logger.debug("getDependencyToChildren - End");
        return dependencyToChildren;
    }

    private void validateDirects(Set<String> allDirectDeps, Map<String, Set<String>> dependencyToChildren) {
            // Direct dependencies missing from the graph are reported but stay in the set, so they
            // still reach the tree builder.
            List<String> directsNotFoundInEnv = allDirectDeps.stream()
                .filter(dep -> !dependencyToChildren.containsKey(dep))
                .collect(Collectors.toList());
        if (!directsNotFoundInEnv.isEmpty()) {
            logger.warn("detected direct dependencies that are in pipfile but not installed '{}'",StringUtils.join(directsNotFoundInEnv,", "));
            scaRes.addProjRes(bomFile, "pipenv", LevelEnum.INFO, ResTypeEnum.MISSING_COMPONENT, "Detected direct dependencies that are in *"+bomFile+"* file but not installed:"+"<br>"+"[*"+StringUtils.join(directsNotFoundInEnv,"*, *")+"*]");
        }
        // Graph roots the Pipfile does not declare are added as direct dependencies so they are
        // not lost from the tree; e.g. Pipfile {a} with graph a→b plus a lone c yields roots {a,
        // c}, and the set becomes {a, c}.
        List<String> directsNotFoundInPipfile = findRoots(dependencyToChildren).stream()
                .filter(dep -> !allDirectDeps.contains(dep))
                .collect(Collectors.toList());
        if (!directsNotFoundInPipfile.isEmpty()) {
            logger.debug("adding missing direct dependencies' {}'",StringUtils.join(directsNotFoundInPipfile,", "));
            allDirectDeps.addAll(directsNotFoundInPipfile);
        }
    }

    private List<String> findRoots(Map<String, Set<String>> dependencyToChildren) {
        // A root is any key that no node lists as a child; packages that only appear in a cycle,
        // such as a→b and b→a, yield no root.
        Set<String> allChildren = new HashSet<>();
        List<String> roots = new ArrayList<>();
        for (Set<String> children : dependencyToChildren.values()) {
            allChildren.addAll(children);
        }
        for (String packageName : dependencyToChildren.keySet()) {
            if (!allChildren.contains(packageName)) {
                roots.add(packageName);
            }
        }
        return roots;
    }

    private String downloadDependencyBinaries(Set<String> dependencyNamesVersions) {
        // Collect/download all relevant dependencies to a local directory
        boolean isGraphList = !dependencyNamesVersions.isEmpty();
        Set<String> lockRequirementsInput = getLockRequirements(installDevDeps, isGraphList);
        if (lockRequirementsInput == null) {
            // With no requirement export, no graph pins and a flat result there is nothing to
            // download; otherwise an empty set is used and the download is still attempted.
            if (flatRes && !isGraphList) {
                return null;
            }
            lockRequirementsInput = new LinkedHashSet<>();
        }
        String requirementsTempFile = createRequirementsTxtFile(lockRequirementsInput);
        String tempDirPackages = "";
        try {
            logger.info("downloading packages from temporary requirements.txt file");
            // On an exception outside flat mode the initial empty path is returned, so the
            // graph-driven tree can still be built without files.
            tempDirPackages = downloadDependencies(dependencyNamesVersions,lockRequirementsInput, requirementsTempFile);
        } catch (Exception e) {
            String errorMsg = "downloading dependencies failed, ";
            logger.debug("{} ", errorMsg, e);
            failErrorLevelHandler.handleFailErrorLevel(errorMsg + e.getMessage(), logger, "error", enableImpactAnalysis);
            if (flatRes) {
                scaRes.addProjRes(bomFile, "pipenv", LevelEnum.ERROR, ResTypeEnum.MISSING_COMPONENT, "Failed to download dependencies for *" + bomFile + "* project. Error:" + "<br>" +  e.getMessage(), true);
                addManifestFailure(bomFile);
                return null;
            }
        }
        return tempDirPackages;
    }

    private List<PipenvGraph> parsePipEnvGraph() {
        // The graph command writes its JSON to a file, which is then parsed; a null file gives an
        // empty list.
        File graphOutput = getPipenvGraphOutputFile();
        return parseJsonFilePipenvDeps(graphOutput);
    }

    // Fallback: use artifact metadata (Requires-Dist) of the downloaded files to rebuild the
    // dependency hierarchy when `pipenv graph` produced no parseable result.
    private List<PipenvGraph> buildGraphFromArtifactMetadata(File binariesFolder, List<DependencyInfo> flatDependencies) {
        // Two lookups: canonical name to groupId, so a declared requirement matches a download
        // whatever its spelling or case, and groupId to version for the child nodes; a later file
        // with the same canonical name replaces the earlier one.
        Map<String, String> groupIdByCanonical = new HashMap<>();
        Map<String, String> versionByGroupId = new HashMap<>();
        for (DependencyInfo dependency : flatDependencies) {
            groupIdByCanonical.put(canonicalPackageName(dependency.getGroupId()), dependency.getGroupId());
            versionByGroupId.put(dependency.getGroupId(), dependency.getVersion());
        }
        Map<String, File> artifactsByName = indexArtifacts(binariesFolder);
        List<PipenvGraph> graph = new ArrayList<>();
        for (DependencyInfo dependency : flatDependencies) {
            Set<String> childGroupIds = new TreeSet<>();
            // A dependency whose file cannot be found on disk becomes a node with no children.
            File artifact = artifactsByName.get(dependency.getFilename());
            if (artifact != null) {
                for (String declared : PipArtifactMetadataParser.extractRequiresDist(artifact)) {
                    String childGroupId = groupIdByCanonical.get(canonicalPackageName(declared));
                    // Declared requirements that match no downloaded package are dropped, as are
                    // self-references; the TreeSet gives each node a sorted, repeat-free child
                    // list.
                    if (childGroupId != null && !childGroupId.equals(dependency.getGroupId())) {
                        childGroupIds.add(childGroupId);
                    }
                }
            }
            graph.add(buildGraphNode(dependency.getGroupId(), dependency.getVersion(), childGroupIds, versionByGroupId));
        }
        return graph;
    }

    private static String canonicalPackageName(String name) {
        // Lowercases and collapses each run of '-', '_' and '.' into one '-', as in PEP 503:
        // "Zope.Interface" gives "zope-interface" and "a__b" gives "a-b"; null gives "".
        return name == null ? "" : name.toLowerCase().replaceAll("[-_.]+", "-");
    }

    // Downloaded artifacts may sit flat in the target folder or inside its subdirectories.
    private Map<String, File> indexArtifacts(File binariesFolder) {
        // Only one level of subfolders is searched, and when two files share a name the one listed
        // last wins.
        Map<String, File> byName = new HashMap<>();
        File[] entries = binariesFolder.listFiles();
        // listFiles returns null when the path is not a readable directory, which yields an empty
        // index.
        if (entries == null) {
            return byName;
        }
        for (File entry : entries) {
            if (entry.isDirectory()) {
                File[] nested = entry.listFiles();
                if (nested != null) {
                    for (File nestedFile : nested) {
                        byName.put(nestedFile.getName(), nestedFile);
                    }
                }
            } else {
                byName.put(entry.getName(), entry);
            }
        }
        return byName;
    }

    private PipenvGraph buildGraphNode(String name, String version, Set<String> children, Map<String, String> versionByGroupId) {
        // Key and name are both the groupId, so enrichDependenciesPipEnv later uses it as the
        // artifactId and the groupId alike; a child's version is null when it is not in
        // versionByGroupId.
        PipenvGraph node = new PipenvGraph();
        PipenvGraphPackage packageInfo = new PipenvGraphPackage();
        packageInfo.setKey(name);
        packageInfo.setName(name);
        packageInfo.setVersion(version);
        node.setPackageInfo(packageInfo);
        List<PipenvGraphPackage> dependencies = new LinkedList<>();
        for (String childGroupId : children) {
            PipenvGraphPackage child = new PipenvGraphPackage();
            child.setKey(childGroupId);
            child.setVersion(versionByGroupId.get(childGroupId));
            dependencies.add(child);
        }
        node.setDependencies(dependencies);
        return node;
    }

    private void runPipenvLock() {
        //creates Pipfile.lock
        List<String> pipenvLockCmd = new ArrayList<>(Arrays.asList("pipenv", "lock"));
        if (this.installDevDeps) {
            pipenvLockCmd.add(DEV);
        }
        runCmdReturnLines(pipenvLockCmd, new CmdRes("pipenv", bomFile, LevelEnum.INFO, true));
    }

    private String createRequirementsTxtFile(Set<String> lockRequirementsInput) {
        logger.debug("createRequirementsTxtFile - Start");
        // Built on the tempDirPackages field, the folder made for this manifest in
        // collectDependenciesOfResolver.
        String requirementsTempFile = Paths.get(tempDirPackages, "requirements.txt").toString();

        File requirementsTxtFile = writeRequirementsToFile(requirementsTempFile, lockRequirementsInput);
        // An empty input set or a failed write leaves no file; this is reported, but the path is
        // returned either way and the caller goes on to the download.
        if (!requirementsTxtFile.exists()) {
            logger.error("python.resolveDependencies = true, but resolving pipenv graph, pipfile.lock dependencies failed");
            scaRes.addProjRes(bomFile, "pipenv", LevelEnum.INFO, ResTypeEnum.MISSING_COMPONENT, "Failed to create requirements.txt file", true);
            failErrorLevelHandler.handleFailErrorLevel("", logger, "error", enableImpactAnalysis);
        }
        logger.debug("createRequirementsTxtFile - End");
        return requirementsTempFile;
    }

    private File writeRequirementsToFile(String requirementsTempFile, Set<String> linesToPrintToRequirementsTxt) {
        File file = new File(requirementsTempFile);
        logger.debug("dependencies are converted from pipfile.lock to requirements.txt format");
        // An empty set writes nothing, so no file is created; each entry becomes one line, and an
        // IOException is only logged.
        if (!linesToPrintToRequirementsTxt.isEmpty()) {
            logger.debug("Creating requirements.txt temporary file");
            try (FileWriter fw = new FileWriter(file)) {
                for (String dependencyNamesVersion : linesToPrintToRequirementsTxt) {
                    fw.write(dependencyNamesVersion + "\n");
                }
            } catch (IOException e) {
                logger.warn("Cannot create a file to write in temp folder {}", e.getMessage());
                logger.debug("Cannot create a file to write in temp folder, Error: ", e);
            }
        }
        return file;
    }

    private Set<String> getDirectDependencies(Pipfile pipFile, boolean includeDevDependencies) {
        logger.debug("getDirectDependencies - Start");
        // With no parsed Pipfile there are no declared directs; validateDirects then takes every
        // graph root as direct.
        if (pipFile == null) {
            return new TreeSet<>();
        }
        Map<String, Object> directPackages = pipFile.getPackages();
        Map<String, Object> directDevPackages = pipFile.getDevPackages();

        Set<String> allDirectDeps = new HashSet<>(directPackages.keySet());
        if (includeDevDependencies) {
            allDirectDeps.addAll(directDevPackages.keySet());
        }
        logger.debug("getDirectDependencies - End");
        // remove "
        Set<String> result = new TreeSet<>();
        for (String dep : allDirectDeps) {
            // Quoted TOML keys keep their quotes in the map, e.g. "\"zope.interface\"" becomes
            // zope.interface before normalisation.
            if (dep.startsWith("\"") && dep.endsWith("\"")) {
                dep = dep.substring(1, dep.length() - 1);
            }
            result.add(reFormatPipArtifact(dep));
        }
        return result;
    }

    private List<PipenvGraph> parseJsonFilePipenvDeps(File pipenvGraphJsonFile) {
            List<PipenvGraph> result = new ArrayList<>();
            if(pipenvGraphJsonFile !=null){
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Jackson reads the top-level JSON array into a list of graph nodes; an
                    // IOException leaves the empty list and records an INFO parsing result.
                    result = objectMapper.readValue(pipenvGraphJsonFile, new TypeReference<List<PipenvGraph>>() {
                    });
                } catch (IOException e) {
                    logger.warn("getPipenvGraph - {}", e.getMessage());
                    logger.debug("getPipenvGraph", e);
                    scaRes.addProjRes(bomFile, "pipenv", LevelEnum.INFO, ResTypeEnum.FILE_PARSING, "Failed to parse *pipenv graph --json* file. Error:<br>" + e.getMessage(), true);
                }
            } else {
                logger.warn("getPipenvGraph - output file is null");
            }
        return result;
    }

    private Pipfile parsePipFile(File pipfilePath) {
        logger.debug("parsePipFile - parsing pipfile: {}", pipfilePath.getAbsolutePath());
        // A null result is treated by runPipEnvAlgorithm as a parse failure.
        return FilesUtils.mapTomlToClass(pipfilePath,Pipfile.class);
    }

    private Set<String> getLockRequirements(boolean includeDevDependencies, boolean isGraphList) {
        logger.debug("getLockRequirements - Start");
        // Newer pipenv exports pins with `pipenv requirements`; older releases use `pipenv lock
        // -r`, tried only when the newer command still fails after its own lock-and-retry.
        Set<String> lockRequirements = getRequirementsNewVersion(includeDevDependencies);
        if (lockRequirements == null) {
            logger.warn("pipenv requirements command failed, will try to use pipenv lock -r instead");
            scaRes.addProjRes(bomFile, "pipenv", LevelEnum.INFO, ResTypeEnum.CMD_EXECUTE, "Failed to run *pipenv requirements* command, will try to use *pipenv lock -r* instead", true);
            lockRequirements = getRequirementsOldVersion(includeDevDependencies, isGraphList);
        }
        logger.debug("getLockRequirements - End");
        return lockRequirements;
    }

    private Set<String> getRequirementsOldVersion(boolean includeDevDependencies, boolean isGraphList) {
        // A LinkedHashSet keeps the dev lines first, then the production lines, and drops lines
        // that appear in both.
        Set<String> lockRequirements = new LinkedHashSet<>();
        boolean devSuccess = true;
        if (includeDevDependencies) {
            Set<String> lockRequirementsDev = getLockRequirementsDev(isGraphList);
            if (lockRequirementsDev == null) {
                devSuccess = false;
            } else {
                lockRequirements.addAll(lockRequirementsDev);
            }
        }
        List<String> cmdArgs = Arrays.asList("pipenv", LOCK, "-r");
        LevelEnum prodLevel = LevelEnum.INFO;
        // The production export is critical only in flat mode without graph pins: ERROR if no dev
        // lines were found, WARN if dev lines give partial data; otherwise INFO.
        if (flatRes && !isGraphList) {
            prodLevel = lockRequirements.isEmpty() ? LevelEnum.ERROR : LevelEnum.WARN;
        }
        List<String> lockRequirementsProd = runCmdReturnLines(cmdArgs, new CmdRes("pipenv", bomFile, prodLevel, true));
        if (!devSuccess && flatRes && (!isGraphList || CollectionUtils.isNotEmpty(lockRequirementsProd))) {
            scaRes.addProjRes(bomFile, "pipenv", LevelEnum.WARN, ResTypeEnum.MISSING_DEPS, "Failed to get dev dependencies from *pipenv lock --requirements* command", true);
        }
        // Null is returned only when the production export failed and no dev lines were collected;
        // dev lines alone are returned if just production failed.
        if (lockRequirementsProd == null) {
            if (lockRequirements.isEmpty()) {
                return null;
            }
        } else {
            lockRequirements.addAll(lockRequirementsProd);
        }
        return lockRequirements;
    }

    private Set<String> getRequirementsNewVersion(boolean includeDev) {
        //runs pipenv requirements to create the dependency list
        List<String> pipenvReqCmd = new ArrayList<>(Arrays.asList("pipenv", "requirements"));
        if (includeDev) {
            pipenvReqCmd.add(DEV);
        }
        // A null result is retried once after `pipenv lock`, which creates the lockfile the export
        // reads.
        List<String> lockRequirements = runCmdReturnLines(pipenvReqCmd, null);
        if (lockRequirements == null) {
            logger.warn("pipenv requirements command failed, will try to recover with pipenv lock and run again");
            scaRes.addProjRes(bomFile, "pipenv", LevelEnum.INFO, ResTypeEnum.CMD_EXECUTE, "Failed to run *pipenv requirements* command, will try to recover with *pipenv lock* and run again", true);
            runPipenvLock();
            lockRequirements = runCmdReturnLines(pipenvReqCmd, null);
        }
        return lockRequirements == null ? null : new LinkedHashSet<>(lockRequirements);
    }

    private Set<String> getLockRequirementsDev(boolean isGraphList) {
        Set<String> lockRequirementsDev = null;
        Command cmdDevNew = new Command(topLevelFolder, "pipenv", LOCK, "-r", DEV_ONLY);
        cmdDevNew.setAppendFailure(false);
        cmdDevNew.setCustomEnvironmentVariables(disablePipEnvVerbosity());
        boolean success = cmdDevNew.execute();
        // Success needs both a completed execution and exit status 0; any failure other than an
        // unknown option gives null.
        if (success && cmdDevNew.getExitStatus() == 0) {
            lockRequirementsDev = new LinkedHashSet<>(cmdDevNew.getOutputLines());
        } else {
            List<String> errorOutputLines = cmdDevNew.getErrorOutputLines();
            Optional<String> lineFound = errorOutputLines.stream()
                    .filter(line -> line.contains(NO_SUCH_OPTION))
                    .findFirst();
            // The option error marks an older pipenv, which is retried with --dev in place of
            // --dev-only.
            if (lineFound.isPresent()) {
                Command cmdDevOld = new Command(topLevelFolder, "pipenv", LOCK, "-r", DEV);
                cmdDevOld.setAppendFailure(false);
                cmdDevOld.setCustomEnvironmentVariables(disablePipEnvVerbosity());
                success = cmdDevOld.execute();
                if (success && cmdDevOld.getExitStatus() == 0) {
                    lockRequirementsDev = new LinkedHashSet<>(cmdDevOld.getOutputLines());
                }
            }
        }
        return lockRequirementsDev;
    }

    private List<String> runCmdReturnLines(List<String> cmdArgs, CmdRes cmdRes) {
        //cmdRes will not be null if the command is pipenv lock
        Command cmd = new Command(topLevelFolder, cmdArgs);
        cmd.setCmdRes(cmdRes);
        // The failure is appended to the command result only when the caller asked for ERROR
        // level.
        cmd.setAppendFailure(cmdRes != null && cmdRes.getLevel() == LevelEnum.ERROR);
        cmd.setCustomEnvironmentVariables(disablePipEnvVerbosity());
        boolean success = cmd.execute();
        // Output lines are returned only when execution succeeded and the exit status is 0; any
        // other outcome is logged to both loggers and returns null.
        if (success && cmd.getExitStatus() == 0) {
            return cmd.getOutputLines();
        }
        String msg = "Error occurred while running command " + StringUtils.join(cmdArgs, " ") + " in " + topLevelFolder;
        quickModeLogger.error(msg);
        logger.error(msg);
        return null;
    }
    private Map<String, DependencyInfo> enrichDependenciesPipEnv(List<PipenvGraph> pipenvDeps, List<DependencyInfo> flatDependencies) {
        logger.debug("enrichDependenciesPipEnv - Start");
        Map<String, DependencyInfo> allDependencyInfoFlat = new HashMap<>();
        // Without graph nodes there is nothing to key entries on, so runPipEnvAlgorithm's tree
        // build receives an empty map.
        if (pipenvDeps.isEmpty()) { // in case pipenv graph returns nothing
            return allDependencyInfoFlat;
        }
        // possibleMatches used for fallback in case not all dependencies were matched - matched dependencies uses graph enrichment, possible matches are the remaining deps that were not matched
        Map<String, List<DependencyInfo>> possibleMatches = new TreeMap<>(Collections.reverseOrder());
        // Downloaded files keyed by normalised groupId; when two files share a key the first one
        // is kept.
        Map<String, DependencyInfo> depNameToFile = flatDependencies.stream()
                .collect(Collectors.toMap(
                        dep -> reFormatPipArtifact(dep.getGroupId()),
                        dep -> dep,
                        (a, b) -> a
                ));
        for (PipenvGraph depPackage : pipenvDeps) {
            DependencyInfo dependencyInfo = new DependencyInfo();
            dependencyInfo.setArtifactId(depPackage.getPackageInfo().getKey());
            dependencyInfo.setVersion(depPackage.getPackageInfo().getVersion());
            dependencyInfo.setGroupId(depPackage.getPackageInfo().getName());
            String depName = reFormatPipArtifact(depPackage.getPackageInfo().getKey());
            DependencyInfo flatDependency = depNameToFile.get(depName);
            // Computed before fillDependencyInfoFromFile replaces the artifactId with a filename,
            // so the map key stays the package name.
            String artifactId = reFormatPipArtifact(dependencyInfo.getArtifactId());
            if (flatDependency != null) {
                fillDependencyInfoFromFile(flatDependency, dependencyInfo);
            } else {
                logger.debug("PipEnv Failed to match dependency file to name from graph for: {}-{}", dependencyInfo.getArtifactId(), dependencyInfo.getVersion());
                // Unmatched nodes get an additional sha1 from name and version, then every file
                // whose normalised filename contains the name becomes a candidate for the
                // fallback.
                enrichAdditionalSha1(dependencyInfo); // we need to collect files names with sha1 as well even if no match was found (to avoid duplicates)
                List<DependencyInfo> possibleMatchList = depNameToFile.values().stream()
                        .filter(depFile -> reFormatPipArtifact(depFile.getFilename()).contains(depName))
                        .collect(Collectors.toList());
                possibleMatches.put(artifactId, possibleMatchList);
            }
            // Every entry points at the Pipfile in topLevelFolder as its dependency file.
            dependencyInfo.setDependencyFile(Paths.get(topLevelFolder, "Pipfile").toString());
            dependencyInfo.setDependencyType(DependencyType.PYTHON);
            allDependencyInfoFlat.put(artifactId, dependencyInfo);
        }
        // run fallback in case where names were not match, but all in all packages were downloaded
        if (!possibleMatches.isEmpty()) {
            fallBackForFilesNotMatched(allDependencyInfoFlat, possibleMatches);
        }
        logger.debug("enrichDependenciesPipEnv - End");
        return allDependencyInfoFlat;
    }

    private void fallBackForFilesNotMatched(Map<String, DependencyInfo> allDependencyInfoFlat, Map<String, List<DependencyInfo>> possibleMatches) {
        // Each unmatched name takes the first candidate, in descending artifactId order, whose
        // sha1 no entry uses yet, then stops; a candidate without sha1 counts as taken while any
        // entry still lacks one.
        for (Map.Entry<String, List<DependencyInfo>> nameToListOfPossibleMatches : possibleMatches.entrySet()) {
            String name = nameToListOfPossibleMatches.getKey();
            List<DependencyInfo> values = nameToListOfPossibleMatches.getValue().stream()
                    .sorted((dep1, dep2) -> dep2.getArtifactId().compareTo(dep1.getArtifactId()))
                    .collect(Collectors.toList());
            for (DependencyInfo file : values) {
                boolean isMatched = allDependencyInfoFlat.values().stream().anyMatch(dep -> Objects.equals(file.getSha1(), dep.getSha1()));
                if (!isMatched) {
                    DependencyInfo dependencyInfo = allDependencyInfoFlat.get(name);
                    fillDependencyInfoFromFile(file, dependencyInfo);
                    logger.debug("PipEnv found match dependency file to name from graph for: {}-{}, file: {}", dependencyInfo.getArtifactId(), dependencyInfo.getVersion(), file.getFilename());
                    break;
                }
            }
        }
    }

    private void enrichAdditionalSha1(DependencyInfo dep) {
        // Computed only when both the artifactId and the version are non-blank; the artifactId is
        // lowercased first, and the value is stored both as a field and as a checksum.
        if (StringUtils.isNotBlank(dep.getArtifactId()) && StringUtils.isNotBlank(dep.getVersion())) {
            String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(dep.getArtifactId().toLowerCase(), dep.getVersion(), DependencyType.PYTHON);
            dep.setAdditionalSha1(additionalSha1);
            dep.addChecksum(ChecksumType.ADDITIONAL_SHA1,additionalSha1);
        }
    }

    private void fillDependencyInfoFromFile(DependencyInfo sourceFile, DependencyInfo target) {
        // The filename also becomes the artifactId; sha1 values are copied only when the file has
        // one, so otherwise the target keeps the checksums it already had.
        target.setFilename(sourceFile.getFilename());
        target.setArtifactId(sourceFile.getFilename());
        if (StringUtils.isNotBlank(sourceFile.getSha1())) {
            target.setSha1(sourceFile.getSha1());
            target.setAdditionalSha1(sourceFile.getAdditionalSha1());
            target.addChecksum(ChecksumType.ADDITIONAL_SHA1,sourceFile.getAdditionalSha1());
        }
    }

    private boolean runPreStepInstall() {
        List<String> commandParams = new LinkedList<>();
        commandParams.add("pipenv");
        commandParams.add("install");
        if (installDevDeps) {
            commandParams.add(DEV);
        }
        if (StringUtils.isNotBlank(this.pythonIndexUrl)) {
            commandParams.add("-i");
            commandParams.add(this.pythonIndexUrl);
        }
        // An empty output is treated as failure and retried inside the environment, e.g. `pipenv
        // install --dev` becomes `pipenv run pipenv install --dev`.
        List<String> pipenvInstallResult = processCommandWithLines(commandParams, null);
        if (pipenvInstallResult.isEmpty()) {
            logger.warn("Retrying to run pre-step inside the environment, including pipenv run");
            commandParams.add(0, "pipenv");
            commandParams.add(1, RUN);
            List<String> pipenvInstallResult2 = processCommandWithLines(commandParams, null);
            // False is returned only when both attempts produce no output; the failure handler is
            // told under the preStep category.
            if (pipenvInstallResult2.isEmpty()) {
                logger.warn("prestep run failed, please try to fix issue then run again, or run pipenv install manually");
                failErrorLevelHandler.handleFailErrorLevel("python.runPipenvPreStep = true, but the pre-step failed", logger, "preStep", enableImpactAnalysis);
                return false;
            }
        }
        return true;
    }

    private String downloadDependencies(Set<String> dependencyNamesVersions, Set<String> lockRequirementsTxt, String requirementsTempFile) {
        // Builds `pipenv run <pip tokens> download --no-input -r <requirements.txt> -d <temp
        // folder>`, plus -i and the index URL when one is set.
        List<String> commandParams = createDownloadRequirementsCommand(requirementsTempFile);
        Command cmd = new Command(topLevelFolder, commandParams);
        // Failures count as ERROR and are appended only in flat mode with install errors not
        // ignored; otherwise they are recorded at INFO.
        cmd.setCmdRes(new CmdRes("pipenv", bomFile, flatRes && !ignorePipEnvInstallErrors ? LevelEnum.ERROR : LevelEnum.INFO, true));
        cmd.setAppendFailure(flatRes && !ignorePipEnvInstallErrors);
        cmd.setCustomEnvironmentVariables(disablePipEnvVerbosity());
        boolean success = cmd.execute();
        if (!success) {
            logger.warn("Downloading python dependencies failed");
            // Without the ignore flag a failed bulk download returns null; with it, packages are
            // fetched one at a time, and null is returned only if none of them could be fetched.
            if (!this.ignorePipEnvInstallErrors) {
                failErrorLevelHandler.handleFailErrorLevel("", logger, "error", enableImpactAnalysis);
                return null;
            } else {
                logger.info("Failed to download all dependencies at once, Try to download dependencies one by one. It might take a few minutes.");
                if (!pipenvRunPipDownloadOneByOne(dependencyNamesVersions, lockRequirementsTxt)) {
                    return null;
                }
            }
        }
        return tempDirPackages;
    }

    private boolean downloadUsingNamesVersionsWorkaround(Set<String> dependencyNamesVersions) {
        boolean successes = false;
        boolean failures = false;
        // Each graph pin is downloaded separately so that one bad package does not block the
        // others; the result is true if at least one download succeeded.
        for (String dependencyNamesVersion : dependencyNamesVersions) {
            List<String> commandList = commandListPrefix(dependencyNamesVersion);
            boolean success = processCommand(commandList, null);
            if (!success) {
                failures = true;
                logger.warn("pipenv run {} download {} failed to execute",pipPath, dependencyNamesVersion);
            } else {
                successes = true;
            }
        }
        // Only in flat mode is a partial failure reported as WARN and a total failure as ERROR; an
        // empty input returns false without a report.
        if (failures && flatRes) {
            scaRes.addProjRes(bomFile, "pipenv", successes ? LevelEnum.WARN : LevelEnum.ERROR, ResTypeEnum.MISSING_DEPS, "Failed to download dependencies from *pipenv graph* one by one", true);
        }
        return successes;
    }

    private List<String> createDownloadRequirementsCommand(String requirementsTempFile) {
        List<String> commandParams = new LinkedList<>();
        commandParams.addAll(Arrays.asList("pipenv", "run"));
        commandParams.addAll(pipPathSplittedToList);
        commandParams.addAll(Arrays.asList("download", "--no-input", "-r", requirementsTempFile, "-d", tempDirPackages));
        if (StringUtils.isNotBlank(this.pythonIndexUrl)) {
            commandParams.add("-i");
            commandParams.add(this.pythonIndexUrl);
        }
        return commandParams;
    }

    private boolean pipenvRunPipDownloadOneByOne(Set<String> dependencyNamesVersions, Set<String> lockReqTxt) {
        // The export lines take priority over the graph pins. getParams must read the option lines
        // before filterLines removes them from the caller's set, or the options would be lost.
        if (!lockReqTxt.isEmpty()) {
            logger.debug("downloading one by one using pipenv Lock --requirements");
            List<String> params = getParams(lockReqTxt);
            filterLines(lockReqTxt);
            return downloadUsingLockRequirements(lockReqTxt, params);
        }
        if (CollectionUtils.isNotEmpty(dependencyNamesVersions)) {
            logger.debug("downloading one by one using dependency Names and Versions from pipenv graph");
            return downloadUsingNamesVersionsWorkaround(dependencyNamesVersions);
        }
        // Neither source has data, which in flat mode marks the manifest as failed.
        if (flatRes) {
            scaRes.addProjRes(bomFile, "pipenv", LevelEnum.ERROR, ResTypeEnum.MISSING_DEPS,"python.IgnorePipenvInstallErrors is true, but the fallback process is missing necessary data", true);
            addManifestFailure(bomFile);
        }
        return false;
    }

    private void filterLines(Set<String> lockRequirementsTxt) {
        // Remove redundant lines
        lockRequirementsTxt.removeIf(line -> {
            String l = line.trim();
            return l.startsWith("-") && !l.contains("==") || l.startsWith("#");
        });
    }

    private List<String> getParams(Set<String> lockRequirementsTxt) {
        // Fetch params from pipenv lock --requirement output. ex: [--trusted_host, localhost]
        List<String> params = new LinkedList<>();
        for (String line : lockRequirementsTxt) {
            line = line.trim();
            // Only the first two space-separated tokens are kept, e.g. "--trusted-host somehost"
            // gives [--trusted-host, somehost] and "--pre" gives [--pre].
            if (line.startsWith("-") && !line.contains("==")) {
                if (line.contains(" ")) {
                    String[] paramAndValue = line.split(" ");
                    params.add(paramAndValue[0]);
                    params.add(paramAndValue[1]);
                } else {
                    params.add(line);
                }
            }
        }
        return params;
    }

    private File getPipenvGraphOutputFile() {
        Command cmd = new Command(topLevelFolder, "pipenv", GRAPH, "--json");
        // Output is taken from the file the Command reports rather than from output lines, and the
        // exit status is not checked here; a failed run shows up as a null or unreadable file in
        // parseJsonFilePipenvDeps.
        cmd.setReadOutput(false);
        cmd.setCmdRes(new CmdRes("pipenv", bomFile, LevelEnum.INFO, true));
        cmd.setAppendFailure(false);
        cmd.setCustomEnvironmentVariables(disablePipEnvVerbosity());
        cmd.execute();
        return cmd.getOutputFile();
    }

    private static Map<String, String> disablePipEnvVerbosity() {
        // A new map on each call, so a caller cannot change what later commands receive.
        Map<String, String> result = new HashMap<>();
        result.put(PIPENV_VERBOSITY, MINUS_1);
        return result;
    }

    private boolean downloadUsingLockRequirements(Set<String> lockRequirementsTxt, List<String> params) {
        boolean successes = false;
        boolean failures = false;
        // Each export line is downloaded on its own with the extracted options appended; success
        // rests on execute alone, without the exit-status check used in runCmdReturnLines.
        for (String line : lockRequirementsTxt) {
            List<String> commandList = commandListPrefix(line);
            if (!params.isEmpty()) {
                commandList.addAll(params);
            }
            Command cmd = new Command(topLevelFolder, commandList);
            cmd.setCustomEnvironmentVariables(disablePipEnvVerbosity());
            boolean success = cmd.execute();
            if (!success) {
                failures = true;
                logger.warn("pipenv run {} download {} failed to execute",pipPath, line);
            } else {
                successes = true;
            }
        }
        // Same reporting rule as the names-versions path: in flat mode, WARN if some lines
        // downloaded and ERROR if none did.
        if (failures && flatRes) {
            scaRes.addProjRes(bomFile, "pipenv", successes ? LevelEnum.WARN : LevelEnum.ERROR, ResTypeEnum.MISSING_DEPS, "Failed to download dependencies one by one using *pipenv lock --requirements*", true);
        }
        return successes;
    }

    private List<String> commandListPrefix(String dep) {
        // Returns a mutable list because downloadUsingLockRequirements appends index and host
        // options after the -i part.
        List<String> commands = new LinkedList<>();
        commands.addAll(Arrays.asList("pipenv", RUN));
        commands.addAll(pipPathSplittedToList);
        commands.addAll(Arrays.asList("download", dep, "-d", tempDirPackages));
        if (StringUtils.isNotBlank(this.pythonIndexUrl)) {
            commands.add("-i");
            commands.add(this.pythonIndexUrl);
        }
        return commands;
    }
}
