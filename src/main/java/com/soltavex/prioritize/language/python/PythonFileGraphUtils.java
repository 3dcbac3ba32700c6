/*
 * Turns Python dependencies into module-name maps and builds a file-level import graph for a
 * Python source tree. Dependencies or their sub-modules become PythonModuleInfo objects:
 * getPythonModulesMap picks a conda, package-metadata or plain-directory strategy and maps dotted
 * module names to file names. buildFileGraph finds or downloads a parser executable, runs the
 * imported-entities computation into a temp directory, rewrites the produced DOT file to forward
 * slashes, imports it and normalizes nodes against the source root. extendGraph later prefixes
 * node labels with "name-version/" so nodes from different dependencies stay apart.
 */
package com.soltavex.prioritize.language.python;

import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.ModuleInfo;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.utils.ArchiveUtils;
import com.soltavex.prioritize.common.utils.TempDirUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;
import com.soltavex.prioritize.file.FileElementGenerator;
import com.soltavex.prioritize.file.GraphNodeUtils;

import io.mend.analysis.python.core.reachability.PythonImportedEntitiesComputation;
import io.mend.analysis.python.core.reachability.PythonModuleInfo;
import io.mend.analysis.python.core.reachability.ReachabilityResult;
import io.mend.core.file.SystemUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Holds only static helpers and constants, so results depend on the arguments, the environment and
 * files under the reachability temp directory.
 */
public class PythonFileGraphUtils {

    private static final Logger logger = LoggerFactory.getLogger(PythonFileGraphUtils.class);

    private static final String PYTHON = "python";
    private static final String UNDERSCORE = "_";
    private static final String PY_EXT = ".py";
    private static final String TEST = "test";
    private static final String INIT_PY = "__init__.py";
    private static final String SLASH = "/";
    private static final String BACK_SLASH = "\\";
    private static final String DOT = ".";
    private static final String EMPTY_STRING = "";
    /**
     * Escapes the dot and anchors at the end, giving "\.py$", so only a trailing extension is
     * stripped, e.g. "pkg/mod.py" becomes "pkg/mod".
     */
    private static final String PY_EXT_REGEX = "\\" + PY_EXT + "$";
    private static final String TOP_LEVEL_TXT = "top_level.txt";
    private static final String RECORD = "RECORD";
    private static final String PKG_INFO = "PKG-INFO";
    private static final String DIST_INFO = ".dist-info";
    private static final String EGG_INFO = ".egg-info";
    private static final String DASH = "-";
    /**
     * Environment variable checked first by getPythonParser for an explicit parser executable
     * path.
     */
    private static final String MEND_REACHABILITY_PYTHON_PARSER = "MEND_REACHABILITY_PYTHON_PARSER";
    private static final String PYTHON_AST = "python-ast";
    private static final String PYTHON_AST_DOWNLOAD_URL = "https://downloads.tool.example/python/";
    private static final String PYTHON_PARSER = "python_parser";
    private static final String COMMA = ",";
    private static final String CONDA_EXT = ".conda";

    /**
     * Converts each dependency with the Dependency overload, keeping input order; an IOException
     * from any one aborts the whole list.
     */
    public static List<PythonModuleInfo> getPythonModuleInfos(Collection<Dependency> dependencies, boolean includeModuleVersion) throws IOException {
        List<PythonModuleInfo> result = new ArrayList<>();
        for (Dependency dependency : dependencies) {
            result.add(toPythonModuleInfo(dependency, includeModuleVersion));
        }
        return result;
    }

    /**
     * Unlike the collection overload, expands one dependency into its sub-modules; a dependency
     * without sub-modules gives an empty list.
     */
    public static List<PythonModuleInfo> getPythonModuleInfos(Dependency dependency, boolean includeModuleVersion) throws IOException {
        List<PythonModuleInfo> result = new ArrayList<>();
        Collection<ModuleInfo> moduleInfos = dependency.getSubModuleInfos();
        for(ModuleInfo moduleInfo : moduleInfos) {
            result.add(toPythonModuleInfo(moduleInfo, includeModuleVersion));
        }
        return result;
    }

    /**
     * Order matters: the parser must be located and checked before the computation runs, and the
     * DOT file must be rewritten before import so node labels carry forward slashes only.
     */
    public static Graph<FileElement> buildFileGraph(String graphType, Path srcRoot, List<PythonModuleInfo> pythonModuleInfos) throws IOException {
        Path pythonParser = getPythonParser();
        logger.info("Python parser path: {}", pythonParser);
        // Runs before the validity check so the check sees the file after its permissions were
        // adjusted, including a parser just downloaded.
        ArchiveUtils.setPermissions(pythonParser);
        boolean validPath = ValidationUtils.isValidPath(pythonParser);
        if (!validPath) {
            throw new RuntimeException("Invalid python parser executable: " + pythonParser);
        }
        PythonImportedEntitiesComputation computation = new PythonImportedEntitiesComputation();
        computation.setPythonParserExecutable(pythonParser);
        // Joins the source directory's last name and the graph type, e.g. root "/work/app" and
        // type "main" give "app_main"; roots sharing a last name share an id.
        String requestId = getRequestId(srcRoot, graphType);
        // Resolves to reachabilityDir/python/<graphType>/<srcName>, e.g. python/main/app.
        Path srcTmpDir = prepareSrcTmpDir(graphType, srcRoot);
        ReachabilityResult reachabilityResult = computation.mkReachabilityResult(requestId, srcRoot, srcTmpDir, pythonModuleInfos);
        // Failures are only logged at debug level; the build goes on with whatever DOT path the
        // result reports.
        logResponseErrors(srcRoot, reachabilityResult);
        Path dotFilePath = reachabilityResult.outputDotFilePath();
        FileElementGenerator fileElementGenerator = new FileElementGenerator();
        DotGraphConverter<FileElement> dotGraphConverter = new DotGraphConverter<>(fileElementGenerator);
        normalizeDotFileContent(dotFilePath);
        Graph<FileElement> fileElementGraph = dotGraphConverter.importFromDot(dotFilePath);
        // Node paths are normalized against srcRoot only after import, on the already
        // slash-normalized labels.
        normalizeGraph(srcRoot, fileElementGraph);
        return fileElementGraph;
    }

    /**
     * Reads and rewrites the whole file in memory, turning every backslash into a forward slash,
     * e.g. "pkg\mod.py" becomes "pkg/mod.py".
     */
    private static void normalizeDotFileContent(Path dotFilePath) throws IOException {
        String content = Files.readString(dotFilePath);
        String normalized = content.replace(BACK_SLASH, SLASH);
        Files.writeString(dotFilePath, normalized);
    }

    private static Path prepareSrcTmpDir(String graphType, Path srcRoot) {
        String srcName = srcRoot.toFile().getName();
        Path srcTmpDir = TempDirUtils.reachabilityDir().resolve(Paths.get(PYTHON, graphType, srcName));
        // The mkdirs result is ignored, so an existing directory is reused as is.
        srcTmpDir.toFile().mkdirs();
        return srcTmpDir;
    }

    private static String getRequestId(Path srcRoot, String graphType) {
        String name = srcRoot.toFile().getName();
        return String.join(UNDERSCORE, name, graphType);
    }

    private static void logResponseErrors(Path srcRoot, ReachabilityResult reachabilityResult) {
        boolean success = reachabilityResult.success();
        if (!success) {
            logger.debug("File graph build was unsuccessful for module at {}", srcRoot);
        }
        Collection<String> errorMessages = reachabilityResult.errorMessages();
        if (!CollectionUtils.isEmpty(errorMessages)) {
            logger.debug("File graph build error messages {}", errorMessages);
        }
    }

    /**
     * Resolution order: the environment variable if it names a valid file, otherwise a default
     * path in the reachability temp directory, downloaded only when that path is not valid. After
     * a failed download the default path is still returned, so the caller's check decides.
     */
    private static Path getPythonParser() {
        String envPythonParser = System.getenv(MEND_REACHABILITY_PYTHON_PARSER);
        if (ValidationUtils.isValidFile(envPythonParser)) {
            return Paths.get(envPythonParser);
        }
        Path defaultParserPath = defaultParserPath();
        if (!ValidationUtils.isValidPath(defaultParserPath)) {
            // Uses the same platform-specific last directory and executable name as
            // defaultParserPath, so the download lands where the path is later checked.
            String url = PYTHON_AST_DOWNLOAD_URL + SystemUtils.mkLastDirAndExeOrNull(PYTHON_AST);
            try {
                URL source = new URL(url);
                FileUtils.copyURLToFile(source, defaultParserPath.toFile());
            } catch (IOException e) {
                logger.debug("Failed to download python parser: {}", e.getMessage());
                // a partly written parser would pass the path check on the next call
                FileUtils.deleteQuietly(defaultParserPath.toFile());
            }
        }
        return defaultParserPath;
    }

    /**
     * Resolves to reachabilityDir/python_parser/<platform-specific executable path>.
     */
    private static Path defaultParserPath() {
        Path pythonParser = Paths.get(PYTHON_PARSER, SystemUtils.mkLastDirAndExeOrNull(PYTHON_AST));
        return TempDirUtils.reachabilityDir().resolve(pythonParser);
    }

    /**
     * Conda archives are named by artifact id, all others by group id; the artifact's canonical
     * path becomes the system path scanned for modules.
     */
    public static PythonModuleInfo toPythonModuleInfo(Dependency dependency, boolean includeModuleVersion) throws IOException {
        String systemPath = dependency.getArtifact().getCanonicalPath();
        String name = isConda(systemPath) ? dependency.getArtifactId() : dependency.getGroupId();
        String version = dependency.getVersion();
        ModuleInfo moduleInfo = new ModuleInfo(name, version, systemPath);
        Map<String, String> pythonModulesMap = getPythonModulesMap(moduleInfo, includeModuleVersion);
        return new PythonModuleInfo(name, version, pythonModulesMap);
    }

    public static PythonModuleInfo toPythonModuleInfo(ModuleInfo moduleInfo, boolean includeModuleVersion) throws IOException {
        String name = moduleInfo.getName();
        String version = moduleInfo.getVersion();
        Map<String, String> pythonModulesMap = getPythonModulesMap(moduleInfo, includeModuleVersion);
        return new PythonModuleInfo(name, version, pythonModulesMap);
    }

    /**
     * Chooses among three cases: a conda archive, a tree holding package metadata, or a plain
     * directory used as module root. Keys are dotted module names, values file names; putAll lets
     * a later metadata directory overwrite an earlier one on the same key, and set iteration order
     * decides which.
     */
    private static Map<String, String> getPythonModulesMap(ModuleInfo moduleInfo, boolean includeModuleVersion) throws IOException {
        Map<String, String> result = new HashMap<>();
        String systemPath = moduleInfo.getSystemPath();
        if (isConda(systemPath)) {
            result.putAll(handleConda(moduleInfo, includeModuleVersion));
        } else {
            Set<String> packageInfos = findPackageInfos(Path.of(systemPath));
            // Without metadata, systemPath itself is the module root, so its own directory name
            // becomes the first segment of every module name.
            if (packageInfos.isEmpty()) {
                result.putAll(getTopLevelModules(systemPath, moduleInfo, includeModuleVersion));
            } else {
                for (String packageInfo : packageInfos) {
                    result.putAll(handlePackageInfo(packageInfo, moduleInfo, includeModuleVersion));
                }
            }
        }
        // An empty map is returned, not an error; callers get a PythonModuleInfo with no modules.
        if (result.isEmpty()) {
            logger.warn("No python modules detected in systemPath {}", systemPath);
        }
        return result;
    }

    /**
     * Pure suffix test, e.g. "/cache/pkg.conda" is true; null is false.
     */
    public static boolean isConda(String systemPath) {
        if (systemPath == null) {
            return false;
        }
        return systemPath.endsWith(CONDA_EXT);
    }

    /**
     * True for a directory containing PKG-INFO, or for a path ending in ".dist-info" or
     * ".egg-info", e.g. "site/foo-1.0.dist-info"; null is false.
     */
    public static boolean isPackageInfo(String systemPath) {
        if (systemPath == null) {
            return false;
        }
        Path pkgInfo = Paths.get(systemPath, PKG_INFO);
        if (Files.exists(pkgInfo)) {
            return true;
        }
        return systemPath.endsWith(DIST_INFO) || systemPath.endsWith(EGG_INFO);
    }

    private static Map<String, String> handleConda(ModuleInfo moduleInfo, boolean includeModuleVersion) throws IOException {
        Map<String, String> result = new HashMap<>();
        String systemPath = moduleInfo.getSystemPath();
        // Every ".conda" occurrence is removed, e.g. "/cache/pkg.conda" becomes "/cache/pkg",
        // which must already exist or Files.walk throws.
        Path condaDir = getCondaDir(systemPath);
        Set<String> packageInfos = findPackageInfos(condaDir);
        for (String packageInfo : packageInfos) {
            result.putAll(handlePackageInfo(packageInfo, moduleInfo, includeModuleVersion));
        }
        return result;
    }

    public static Path getCondaDir(String systemPath) {
        return Paths.get(systemPath.replace(CONDA_EXT, EMPTY_STRING));
    }

    /**
     * Walks the whole tree including rootDir itself and tests every path; the result is an
     * unordered set of path strings.
     */
    public static Set<String> findPackageInfos(Path rootDir) throws IOException {
        try (Stream<Path> stream = Files.walk(rootDir)) {
            return stream.map(Path::toString)
                    .filter(PythonFileGraphUtils::isPackageInfo)
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Sources are tried in priority order, RECORD, then top_level.txt, then a directory named
     * after the module; the first non-empty result wins and results are never merged.
     */
    private static Map<String, String> handlePackageInfo(String systemPath, ModuleInfo moduleInfo, boolean includeModuleVersion) throws IOException {
        Map<String, String> recordModules = handleRecordModules(moduleInfo, systemPath, includeModuleVersion);
        if (!recordModules.isEmpty()) {
            return recordModules;
        }
        Map<String, String> topLevelModules = handleTopLevelModules(moduleInfo, systemPath, includeModuleVersion);
        if (!topLevelModules.isEmpty()) {
            return topLevelModules;
        }
        return handleDefaultModules(moduleInfo, systemPath, includeModuleVersion);
    }

    /**
     * E.g. systemPath "/src/foo-1.0" and name "foo" walk "/src/foo-1.0/foo"; a missing directory
     * gives an empty map.
     */
    private static Map<String, String> handleDefaultModules(ModuleInfo moduleInfo, String systemPath, boolean includeModuleVersion) throws IOException {
        String moduleRoot = Paths.get(systemPath, moduleInfo.getName()).toString();
        if (ValidationUtils.isValidDir(moduleRoot)) {
            return getTopLevelModules(moduleRoot, moduleInfo, includeModuleVersion);
        }
        return new HashMap<>();
    }

    /**
     * A missing RECORD file also gives an empty set, so metadata without RECORD logs this warning
     * before the top-level fallback runs.
     */
    private static Map<String, String> handleRecordModules(ModuleInfo moduleInfo, String systemPath, boolean includeModuleVersion) {
        Set<String> records = parseRecords(systemPath);
        Map<String, String> result = getRecordModulesMap(moduleInfo, includeModuleVersion, records);
        if (result.isEmpty()) {
            Path recordFilePath = Paths.get(systemPath, RECORD);
            logger.warn("No python modules detected in record file {}", recordFilePath);
        }
        return result;
    }

    /**
     * Every listed top-level path is walked and merged; a later path overwrites an earlier one on
     * a shared module name.
     */
    private static Map<String, String> handleTopLevelModules(ModuleInfo moduleInfo, String systemPath, boolean includeModuleVersion) throws IOException {
        Map<String, String> result = new HashMap<>();
        Set<String> topLevelPaths = parseTopLevelPaths(systemPath);
        for (String topLevelPath : topLevelPaths) {
            Map<String, String> topLevelModules = getTopLevelModules(topLevelPath, moduleInfo, includeModuleVersion);
            if (!topLevelModules.isEmpty()) {
                result.putAll(topLevelModules);
            } else {
                logger.warn("No python modules detected in top level path {}", topLevelPath);
            }
        }
        return result;
    }

    private static Set<String> parseRecords(String systemPath) {
        return parseModuleData(systemPath, RECORD);
    }

    /**
     * Each line is resolved next to the metadata directory, e.g. "/site/foo-1.0.dist-info" with
     * line "foo" gives "/site/foo".
     */
    public static Set<String> parseTopLevelPaths(String systemPath) {
        Set<String> topLevels = parseModuleData(systemPath, TOP_LEVEL_TXT);
        return topLevels.stream()
                .map(topLevel -> resolveTopLevelPath(systemPath, topLevel))
                .collect(Collectors.toSet());
    }

    /**
     * Keeps the first comma-separated field of each RECORD line and only non-test .py files, e.g.
     * "foo/bar.py,<hash>,<size>" maps key "foo.bar" to "foo/bar.py", or to "foo-1.0/foo/bar.py"
     * with the version.
     */
    private static Map<String, String> getRecordModulesMap(ModuleInfo moduleInfo, boolean includeModuleVersion, Set<String> records) {
        return records
                .stream()
                .map(PythonFileGraphUtils::parseFilePath)
                .filter(PythonFileGraphUtils::isPyFile)
                .collect(Collectors.toMap(PythonFileGraphUtils::toModuleName,
                        getFileName(moduleInfo, includeModuleVersion),
                        duplicateModules()));
    }

    /**
     * Without this merge function toMap would throw on the duplicate key that "foo.py" and
     * "foo/__init__.py" both produce. The non-__init__ file wins; otherwise the first value seen
     * is kept.
     */
    private static BinaryOperator<String> duplicateModules() {
        return (fileName1, fileName2) -> {
            logger.debug("Files with duplicate module: {}, {}", fileName1, fileName2);
            return fileName1.endsWith(INIT_PY) ? fileName2 : fileName1;
        };
    }

    private static Path parseFilePath(String record) {
        String[] recordSplit = record.split(COMMA);
        String relativePath = recordSplit[0];
        return Paths.get(relativePath);
    }

    private static String resolveTopLevelPath(String systemPath, String topLevel) {
        return Paths.get(systemPath).getParent().resolve(topLevel).toString();
    }

    /**
     * Lines go into a set, so duplicates collapse and order is lost; a missing file gives an empty
     * set. hasNext looks for a token while nextLine takes a whole line, so trailing
     * whitespace-only lines are not read.
     */
    private static Set<String> parseModuleData(String systemPath, String fileName) {
        Set<String> moduleNames = new HashSet<>();
        File moduleDataFile = new File(systemPath, fileName);
        try (Scanner scan = new Scanner(moduleDataFile)) {
            while (scan.hasNext()) {
                moduleNames.add(scan.nextLine());
            }
        } catch (FileNotFoundException e) {
            logger.debug("Failed to add lines {}", moduleDataFile.getPath());
        }
        return moduleNames;
    }

    /**
     * Paths are made relative to the root's parent, so names start with the root's own name, e.g.
     * root "/site/foo" and "/site/foo/sub/x.py" give key "foo.sub.x". The test filter sees this
     * relative path, so a root whose name contains "test" yields nothing; a non-directory root
     * gives an empty map.
     */
    private static Map<String, String> getTopLevelModules(String moduleRoot, ModuleInfo moduleInfo, boolean includeModuleVersion) throws IOException {
        File rootDir = new File(moduleRoot).getCanonicalFile();
        if (rootDir.isDirectory()) {
            Path rootPath = rootDir.toPath();
            Path basePath = rootPath.getParent();
            try (Stream<Path> stream = Files.walk(rootPath)) {
                return stream
                        // Relativize each path against the parent of the module root
                        .map(basePath::relativize)
                        .filter(PythonFileGraphUtils::isPyFile)
                        .collect(Collectors.toMap(PythonFileGraphUtils::toModuleName,
                                getFileName(moduleInfo, includeModuleVersion),
                                duplicateModules()));
            }
        }
        return new HashMap<>();
    }

    /**
     * An __init__.py stands for its package, e.g. "foo/sub/__init__.py" gives "foo.sub".
     */
    private static String toModuleName(Path filePath) {
        Path modulePath = isInitPy(filePath) ? filePath.getParent() : filePath;
        return formatModuleName(modulePath);
    }

    /**
     * Adapts toFileName into the value mapper used by both toMap collectors.
     */
    private static Function<Path, String> getFileName(ModuleInfo moduleInfo, boolean includeModuleVersion) {
        return filePath -> toFileName(filePath, moduleInfo, includeModuleVersion);
    }

    /**
     * E.g. name "foo", version "1.0", path "foo\bar.py" give "foo-1.0/foo/bar.py" with the
     * version, else "foo/bar.py".
     */
    private static String toFileName(Path filePath, ModuleInfo moduleInfo, boolean includeModuleVersion) {
        String name = moduleInfo.getName();
        String version = moduleInfo.getVersion();
        String prefix = name + DASH + version;
        String fileName = filePath.toString().replace(BACK_SLASH, SLASH);
        return includeModuleVersion ?
                prefix + SLASH + fileName :
                fileName;
    }

    /**
     * Strips the extension, then turns both separator kinds into dots, e.g. "foo/bar.py" becomes
     * "foo.bar".
     */
    private static String formatModuleName(Path modulePath) {
        String modulePathString = modulePath.toString();
        return removePyExt(modulePathString)
                .replace(SLASH, DOT)
                .replace(BACK_SLASH, DOT);
    }

    private static String removePyExt(String filePath) {
        return filePath.replaceAll(PY_EXT_REGEX, EMPTY_STRING);
    }

    private static boolean isInitPy(Path filePath) {
        String fileName = filePath.getFileName().toString();
        return INIT_PY.equals(fileName);
    }

    private static boolean isPyFile(Path filePath) {
        String filePathString = filePath.toString();
        return isPyFile(filePathString);
    }

    /**
     * Rejects any path containing "test" anywhere, case-sensitively, so "foo/contest.py" is also
     * dropped.
     */
    private static boolean isPyFile(String filePathString) {
        return filePathString.endsWith(PY_EXT) && !filePathString.contains(TEST);
    }

    /**
     * Edge endpoints are visited before the node list; extendNode skips any node
     * GraphNodeUtils.isExtended reports and marks each node it rewrites.
     */
    public static void extendGraph(Graph<FileElement> graph, Dependency dependency) {
        graph.getEdgesStream().forEach(edge -> extendEdge(dependency, edge));
        graph.getNodes().forEach(node -> extendNode(dependency, node));
    }

    /**
     * Same traversal as extendGraph, delegating each node to GraphNodeUtils.normalizeNode.
     */
    public static void normalizeGraph(Path srcRoot, Graph<FileElement> graph) {
        graph.getEdgesStream().forEach(edge -> normalizeEdge(srcRoot, edge));
        graph.getNodes().forEach(node -> GraphNodeUtils.normalizeNode(srcRoot, node));
    }

    private static void extendEdge(Dependency dependency, Edge<FileElement> edge) {
        extendNode(dependency, edge.getSource());
        extendNode(dependency, edge.getTarget());
    }

    private static void normalizeEdge(Path srcRoot, Edge<FileElement> edge) {
        GraphNodeUtils.normalizeNode(srcRoot, edge.getSource());
        GraphNodeUtils.normalizeNode(srcRoot, edge.getTarget());
    }

    /**
     * Value and label attribute both receive the new label, and the "extended" attribute marks the
     * node as rewritten.
     */
    public static void extendNode(Dependency dependency, FileElement node) {
        if (!GraphNodeUtils.isExtended(node)) {
            String extendedLabel = extendLabel(dependency, node);
            node.setValue(extendedLabel);
            node.setAttribute("label", extendedLabel);
            node.setAttribute("extended", "true");
        }
    }

    /**
     * Internal nodes take the dependency's group id and version, e.g. "app/main.py" becomes
     * "group-1.0/app/main.py"; external nodes are matched against the sub-modules.
     */
    private static String extendLabel(Dependency dependency, FileElement fileElement) {
        String label = fileElement.getValue();
        if (GraphNodeUtils.isInternal(fileElement)) {
            return insertVersion(label, dependency.getGroupId(), dependency.getVersion());
        }

        Collection<ModuleInfo> subModuleInfos = dependency.getSubModuleInfos();
        return extendExternalLabel(label, subModuleInfos);
    }

    /**
     * Tries each sub-module in order with three tests: the module name is a key of its metadata
     * map, equals the lowercased module name, or the label's first segment equals the module's
     * directory name. The first match wins; no match leaves the label unchanged.
     */
    private static String extendExternalLabel(String label, Collection<ModuleInfo> subModuleInfos) {
        Path labelPath = Paths.get(label);
        String labelModuleName = toModuleName(labelPath);
        for (ModuleInfo moduleInfo : subModuleInfos) {
            Map<String, String> extendedModuleLabels = extendModuleLabels(moduleInfo);
            if (extendedModuleLabels.containsKey(labelModuleName)) {
                // Returns the mapped file name, already versioned because extendModuleLabels asks
                // for the version, and possibly different from the original label.
                return extendedModuleLabels.get(labelModuleName);
            }

            String moduleInfoName = moduleInfo.getName();
            String moduleInfoVersion = moduleInfo.getVersion();

            // E.g. label "six.py" gives "six", which matches a module named "Six" and yields
            // "Six-1.0/six.py".
            if (labelModuleName.equals(moduleInfoName.toLowerCase())) {
                return insertVersion(label, moduleInfoName, moduleInfoVersion);
            }

            // Takes the text before the first slash, e.g. "foo/bar.py" gives "foo"; a label
            // without a slash stays whole.
            String labelPrefix = getLabelPrefix(label);
            String moduleInfoDir = getModuleInfoDir(moduleInfo);
            if (labelPrefix.equals(moduleInfoDir)) {
                return insertVersion(label, moduleInfoName, moduleInfoVersion);
            }
        }
        return label;
    }

    /**
     * Last segment of the system path, e.g. "/site/foo" gives "foo".
     */
    private static String getModuleInfoDir(ModuleInfo moduleInfo) {
        String systemPath = moduleInfo.getSystemPath();
        return Paths.get(systemPath).getFileName().toString();
    }

    /**
     * Only metadata directories are rescanned, always with the version so returned values carry
     * the "name-version/" prefix; an IOException yields an empty map and the next test runs.
     */
    private static Map<String, String> extendModuleLabels(ModuleInfo moduleInfo) {
        try {
            String systemPath = moduleInfo.getSystemPath();
            if (isPackageInfo(systemPath)) {
                return handlePackageInfo(systemPath, moduleInfo, true);
            }
        } catch (IOException e) {
            logger.debug("Failed to get python modules map", e);
        }
        return new HashMap<>();
    }

    /**
     * Produces "name-version/label", e.g. ("a.py", "foo", "1.0") gives "foo-1.0/a.py".
     */
    public static String insertVersion(String label, String name, String version) {
        return name + DASH + version + SLASH + label;
    }

    private static String getLabelPrefix(String label) {
        return label.replaceFirst("/.*", EMPTY_STRING);
    }
}
