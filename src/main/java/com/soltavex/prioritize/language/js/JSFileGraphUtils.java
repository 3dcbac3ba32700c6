/*
 * Static helpers that build, normalize and version-stamp JavaScript file reachability graphs.
 * buildFileGraph sets the shared Babel temp directory and reduces dependency module infos to their
 * shortest paths. It then has GccReachability write a dot file into a temp directory named after
 * the module root, and reads that file back into a Graph of FileElement. listModuleRoots finds the
 * roots to feed it, and extendGraph later rewrites each node value into a normalized path with a
 * name-version segment. normalizeJsPath is the key format shared by the entry parser and the
 * extension step.
 */
package com.soltavex.prioritize.language.js;

import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.ModuleInfo;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.utils.DependencyUtils;
import com.soltavex.prioritize.common.utils.ParserUtils;
import com.soltavex.prioritize.common.utils.TempDirUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;
import com.soltavex.prioritize.file.FileElementGenerator;
import com.soltavex.prioritize.file.GraphNodeUtils;

import io.mend.core.file.SystemUtils;
import io.mend.core.util.filedetection.PredicateRelevantFileDetector;
import io.mend.core.util.filedetection.RelevantFileDetector;
import io.mend.javascript.core.ast.transpiler.BabelTranspilerConfiguration;
import io.mend.javascript.core.reachability.gcc.GccReachability;
import io.mend.javascript.core.reachability.gcc.GccReachabilityConfiguration;
import io.mend.javascript.core.reachability.model.JavascriptModuleInformation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSFileGraphUtils {

    private static final Logger logger = LoggerFactory.getLogger(JSFileGraphUtils.class);

    private static final String NODE_MODULES_SUB_DIR = ParserUtils.subDir("node_modules");
    /**
     * Greedy, so it removes everything up to and including the last node_modules/ segment, and
     * nested installs reduce to the innermost package path.
     */
    private static final String NODE_MODULES_PREFIX_REGEX = ".*/node_modules/";
    /**
     * A regex matching one backslash, used to turn Windows separators into slashes.
     */
    private static final String BACKSLASH_REGEX = "\\\\";
    private static final String JS = "js";
    private static final String JS_EXT = ".js";
    private static final String TS_EXT = ".ts";
    private static final String JSX_EXT = ".jsx";
    private static final String TSX_EXT = ".tsx";
    private static final String HTML_EXT = ".html";
    private static final String VUE_EXT = ".vue";
    private static final String DOT_EXT = ".dot";
    private static final String UNDERSCORE = "_";
    private static final String EMPTY_STRING = "";
    private static final String SLASH = "/";
    private static final String DASH = "-";
    private static final String PACKAGE_JSON = "package.json";

    /**
     * Backslashes become slashes first, because the node_modules regex only matches slashes.
     * Example: a\node_modules\b\node_modules\lodash\index.js becomes
     * a/node_modules/b/node_modules/lodash/index.js, then lodash/index.js.
     */
    public static String normalizeJsPath(String relativePath) {
        return relativePath.replaceAll(BACKSLASH_REGEX, SLASH)
                .replaceAll(NODE_MODULES_PREFIX_REGEX, EMPTY_STRING);
    }

    /**
     * Flattens the dependency tree with getFlatDeps and converts each dependency to a JS module
     * info. Conversions that return null are dropped, and the set removes duplicates.
     */
    public static Set<JavascriptModuleInformation> getJsModuleInfos(Collection<Dependency> dependencies) {
        return DependencyUtils.getFlatDeps(dependencies, false).stream()
                .map(DependencyUtils::toJSModuleInfo)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Unlike getJsModuleInfos, this reads one dependency's sub-module infos and keeps only those
     * passing the system-path check. It does not filter out null conversions.
     */
    public static Set<JavascriptModuleInformation> getJSModuleInfos(Dependency dependency) {
        return dependency.getSubModuleInfos().stream()
                .filter(ValidationUtils::isValidSystemPath)
                .map(DependencyUtils::toJSModuleInfo)
                .collect(Collectors.toSet());
    }

    /**
     * Build module's file graph using GCC file reachability tool.
     *
     * @param graphType The graph type, used in the request id and the temporary directory
     * @param srcRoot The module's source root directory
     * @param jsModuleInfos The module's dependencies, reduced to their shortest module paths for the request
     * @param includeModuleVersion flag passed to the reachability configuration to include module versions
     * @param analyzePackageJsonDeps flag passed to the reachability configuration to analyze package.json dependencies
     * @return the module's reachability file graph
     */
    public static Graph<FileElement> buildFileGraph(String graphType,
                                                    Path srcRoot,
                                                    Set<JavascriptModuleInformation> jsModuleInfos,
                                                    boolean includeModuleVersion,
                                                    boolean analyzePackageJsonDeps) {

        // Set on the singleton Babel configuration before the GCC run below, which is configured
        // to use the Babel translator.
        String babelTmpDir = prepareBabelTmpDir();
        BabelTranspilerConfiguration.getInstance().setTempDir(babelTmpDir);

        // The request id is the srcRoot directory name joined to graphType with an underscore. For
        // root .../app and type entryEdges it is app_entryEdges, which also names the dot file
        // app_entryEdges.dot read back below.
        String requestId = getRequestId(srcRoot, graphType);
        Set<JavascriptModuleInformation> shortestModulePaths = shortestJsModulePaths(jsModuleInfos);

        GccReachability.GccBuildLocalReachabilityGraphRequest graphRequest =
                new GccReachability.GccBuildLocalReachabilityGraphRequest(requestId, srcRoot, shortestModulePaths);

        // The directory is reachabilityDir/js/<graphType>/<srcRoot name>, so roots with equal
        // directory names share both this directory and the request id.
        Path srcTmpDir = prepareSrcTmpDir(graphType, srcRoot);
        GccReachability gccReachability = getGccReachability(includeModuleVersion, analyzePackageJsonDeps);
        // The response is only logged at debug level, and the dot import below runs whether the
        // build succeeded or was sound.
        GccReachability.GccBuildLocalReachabilityGraphResponse response = gccReachability.buildLocalReachabilityGraphToDot(graphRequest, srcTmpDir);
        logResponseErrors(srcRoot, response);

        FileElementGenerator fileElementGenerator = new FileElementGenerator();
        DotGraphConverter<FileElement> dotGraphConverter = new DotGraphConverter<>(fileElementGenerator);
        Path dotFilePath = getDotFilePath(requestId, srcTmpDir);
        return dotGraphConverter.importFromDot(dotFilePath);

    }

    /**
     * Round-trips through ModuleInfo so the generic DependencyUtils.shortestModulePaths can be
     * applied, then converts the result back to JS module infos.
     */
    private static Set<JavascriptModuleInformation> shortestJsModulePaths(Set<JavascriptModuleInformation> jsModuleInfos) {
        Set<ModuleInfo> moduleInfos = jsModuleInfos.stream().map(DependencyUtils::toModuleInfo).collect(Collectors.toSet());
        Set<ModuleInfo> shortestModulePaths = DependencyUtils.shortestModulePaths(moduleInfos);
        return shortestModulePaths.stream().map(DependencyUtils::toJSModuleInfo).collect(Collectors.toSet());
    }

    /**
     * Walks the whole tree and returns the parent of every package.json that is not under
     * node_modules. A monorepo yields one root per package, including srcRoot itself if it has
     * one, and the walk stream is closed by try-with-resources.
     */
    public static Set<Path> listModuleRoots(Path srcRoot) throws IOException {
        try (Stream<Path> stream = Files.walk(srcRoot)) {
            return stream.filter(JSFileGraphUtils::isPackageJsonFile)
                    .map(Path::getParent)
                    .collect(Collectors.toSet());
        }
    }

    private static boolean isPackageJsonFile(Path path) {
        File file = path.toFile();
        // The node_modules exclusion is a substring check on the absolute path, not only on the
        // path below srcRoot.
        return file.isFile() && file.getName().equals(PACKAGE_JSON) && !file.getAbsolutePath().contains(NODE_MODULES_SUB_DIR);
    }

    private static void logResponseErrors(Path srcRoot, GccReachability.GccBuildLocalReachabilityGraphResponse response) {
        if (!response.isSuccess()) {
            logger.debug("File graph build was unsuccessful for module at {}", srcRoot);
        }

        if (!response.isSound()) {
            logger.debug("File graph build was unsound for module at {}", srcRoot);
        }
    }

    private static Path getDotFilePath(String requestId, Path srcTmpDir) {
        return srcTmpDir.resolve(requestId + DOT_EXT);
    }

    private static Path prepareSrcTmpDir(String graphType, Path srcRoot) {
        String srcName = srcRoot.toFile().getName();
        Path srcTmpDir = TempDirUtils.reachabilityDir().resolve(Paths.get(JS, graphType, srcName));
        srcTmpDir.toFile().mkdirs();
        return srcTmpDir;
    }

    private static String prepareBabelTmpDir() {
        Path babelTmpDir = TempDirUtils.babelTempDir();
        babelTmpDir.toFile().mkdirs();
        return babelTmpDir.toString();
    }

    private static GccReachability getGccReachability(boolean includeModuleVersion, boolean analyzePackageJsonDeps) {
        // The builder defaults are overridden by the setters below before the instance is used.
        GccReachabilityConfiguration.GccReachabilityConfigurationBuilder builder = GccReachabilityConfiguration.builder();
        GccReachabilityConfiguration configuration = builder.build();

        List<RelevantFileDetector> fileDetectors = getFileDetectors();

        configuration.setAnalyzePackageJsonDependencies(analyzePackageJsonDeps);
        configuration.setIncludeModuleVersion(includeModuleVersion);
        configuration.setEnableHtml(true);
        configuration.setUseBabelTranslator(true);
        configuration.setFileDetectors(fileDetectors);
        configuration.setForceExactExternalResolution(true);
        configuration.setResolveLocalNodeModulesImportsAsExternal(true);

        // On Windows the transpile batch size is set to 20; on other systems the configuration
        // default applies.
        if (SystemUtils.isWindows()){
            configuration.setTranspileBatchSize(20);
        }

        return new GccReachability(configuration);
    }

    private static List<RelevantFileDetector> getFileDetectors() {
        // Only names ending in .js, .ts, .jsx, .tsx, .html or .vue are analyzed. endsWith is
        // case-sensitive, so a file named Index.JS is skipped.
        PredicateRelevantFileDetector fileDetector = new PredicateRelevantFileDetector(JSFileGraphUtils::isEligibleFile);
        return Collections.singletonList(fileDetector);
    }

    private static boolean isEligibleFile(Path path) {
        String fileName = path.getFileName().toString();
        return fileName.endsWith(JS_EXT) || fileName.endsWith(TS_EXT)
                || fileName.endsWith(JSX_EXT) || fileName.endsWith(TSX_EXT)
                || fileName.endsWith(HTML_EXT) || fileName.endsWith(VUE_EXT);
    }

    private static String getRequestId(Path srcRoot, String graphType) {
        String name = srcRoot.toFile().getName();
        return String.join(UNDERSCORE, name, graphType);
    }

    /**
     * Edges are processed before the node list, so a node in several edges reaches extendNode more
     * than once, and the isExtended guard there handles the repeats.
     */
    public static void extendGraph(Graph<FileElement> graph, Dependency dependency) {
        graph.getEdgesStream().forEach(edge -> extendEdge(edge, dependency));
        graph.getNodes().forEach(node -> extendNode(node, dependency));
    }

    private static void extendEdge(Edge<FileElement> edge, Dependency dependency) {
        extendNode(edge.getSource(), dependency);
        extendNode(edge.getTarget(), dependency);
    }

    /**
     * When rewriting, both the value and the label are set to the extended value, and the node is
     * marked extended=true.
     */
    public static void extendNode(FileElement fileElement, Dependency dependency) {
        if (!GraphNodeUtils.isExtended(fileElement)) {
            String extendedValue = getExtendedValue(fileElement, dependency);

            fileElement.setValue(extendedValue);
            fileElement.setAttribute("label", extendedValue);
            fileElement.setAttribute("extended", "true");
        }
    }

    /**
     * Internal nodes get the dependency's groupId and version. External nodes are matched by
     * package name against the dependency's sub-module infos, and they stay normalized but
     * unversioned when nothing matches. Example: external lodash/index.js with sub-module lodash
     * at version V becomes lodash-V/index.js.
     */
    private static String getExtendedValue(FileElement fileElement, Dependency dependency) {
        String value = fileElement.getValue();

        String extendedValue = normalizeJsPath(value);

        if (GraphNodeUtils.isInternal(fileElement)) {
            extendedValue = insertVersion(extendedValue, dependency.getGroupId(), dependency.getVersion());
        } else {
            String moduleName = getJsModuleName(extendedValue);
            Collection<ModuleInfo> subModuleInfos = dependency.getSubModuleInfos();

            ModuleInfo moduleInfo = findJsModuleInfo(moduleName, subModuleInfos);

            if (moduleInfo != null) {
                extendedValue = insertVersion(extendedValue, moduleInfo.getName(), moduleInfo.getVersion());
            }
        }

        return extendedValue;
    }

    private static String getJsModuleName(String label) {
        if (label.contains(SLASH)) {
            int end = label.indexOf(SLASH);
            if (label.startsWith("@")) {
                int next = label.indexOf(SLASH, end + 1);
                end = next < 0 ? label.length() : next;
            }
            return label.substring(0, end);
        }
        return label;
    }

    /**
     * The first exact name match wins; null is returned when none matches or the collection is
     * empty.
     */
    private static ModuleInfo findJsModuleInfo(String moduleName, Collection<ModuleInfo> moduleInfos) {
        return moduleInfos.stream()
                .filter(info -> info.getName().equals(moduleName))
                .findFirst()
                .orElse(null);
    }

    /**
     * replaceFirst treats name as a regex and replaces its first occurrence anywhere in the label.
     * Example: label lodash/index.js, name lodash and version V give lodash-V/index.js.
     */
    public static String insertVersion(String label, String name, String version) {
        return label.replaceFirst(name, name + DASH + version);
    }

}
