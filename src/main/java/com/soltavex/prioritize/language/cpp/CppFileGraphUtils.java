/*
 * Builds a graph of which C++ source files reference which, and rewrites its node labels into a
 * form shared across projects. buildFileGraph finds or downloads a parser executable and runs the
 * reference computation over the source root, passing each dependency's source directory as an
 * include directory. It then imports the resulting DOT file and normalizes it. Internal files
 * become paths relative to the source root. External files are matched to a dependency source
 * directory and prefixed with that dependency's name and version. extendGraph applies the same
 * name-version prefixing when a dependency's own graph is merged.
 */
package com.soltavex.prioritize.language.cpp;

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

import io.mend.analysis.cpp.core.reachability.CppReferencedFilesComputation;
import io.mend.analysis.cpp.core.reachability.ReachabilityResult;
import io.mend.core.file.SystemUtils;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CppFileGraphUtils {

    private static final Logger logger = LoggerFactory.getLogger(CppFileGraphUtils.class);

    private static final String CPP = "cpp";
    private static final String CPP_PARSER = "cpp_parser";
    private static final String CLANG_17 = "clang-17";
    private static final String MEND_SAST_CPP_PARSER_BINARY = "MEND_SAST_CPP_PARSER_BINARY";

    private static final String CPP_CLANG_DOWNLOAD_URL = "https://downloads.vendor.example/cpp/";

    private static final String UNDERSCORE = "_";
    /**
     * Appended to the parent of a dependency's path to reach its source directory.
     */
    private static final String S_SRC = "s/src";
    private static final String DASH = "-";


    /**
     * graphType is part of both the request id and the temporary work directory, so different
     * graph kinds for the same source root get separate directories. Throws RuntimeException when
     * no usable parser exists, which includes the case of a failed download.
     */
    public static Graph<FileElement> buildFileGraph(String graphType, Path srcRoot, Collection<Dependency> dependencies) {
        Path cppParser = getCppParser();
        logger.info("C++ parser path: {}", cppParser);
        ArchiveUtils.setPermissions(cppParser);

        if (!ValidationUtils.isValidPath(cppParser)) {
            throw new RuntimeException("Invalid C++ parser executable: " + cppParser);
        }

        String requestId = getRequestId(srcRoot, graphType);
        Path srcTmpDir = prepareSrcTmpDir(graphType, srcRoot);

        CppReferencedFilesComputation computation = new CppReferencedFilesComputation();
        computation.setCppParserExecutable(cppParser);
        // Each dependency's s/src directory has two roles: it is an include directory for the
        // parser, and through this map it is the prefix that later ties external files to that
        // dependency.
        Map<Path, Dependency> depSrcMap = getDepSrcMap(dependencies);
        List<Path> includeDirs = depSrcMap.keySet().stream().toList();



        // Only the output DOT file path is used from the result.
        ReachabilityResult reachabilityResult = computation.mkReachabilityResult(requestId, srcRoot, srcTmpDir, includeDirs);

        Path dotFilePath = reachabilityResult.outputDotFilePath();
        FileElementGenerator fileElementGenerator = new FileElementGenerator();
        DotGraphConverter<FileElement> dotGraphConverter = new DotGraphConverter<>(fileElementGenerator);
        Graph<FileElement> fileElementGraph = dotGraphConverter.importFromDot(dotFilePath);
        // Normalization treats node values as file paths, because external ones are matched by
        // prefix against the directories in depSrcMap.
        normalizeGraph(srcRoot, fileElementGraph, depSrcMap);
        return fileElementGraph;
    }

    private static Path getCppParser() {
        // Use the executable named by MEND_SAST_CPP_PARSER_BINARY if valid, otherwise .../reachability/cpp_parser/clang-xx, downloaded if missing
        String envCppParser = System.getenv(MEND_SAST_CPP_PARSER_BINARY);
        if (ValidationUtils.isValidFile(envCppParser)) {
            return Paths.get(envCppParser);
        }

        Path defaultParserPath = defaultParserPath();
        if (!ValidationUtils.isValidPath(defaultParserPath)) {
            // Fetch C++ parser executable from the remote CPP_CLANG_DOWNLOAD_URL/${OS}
            String url = CPP_CLANG_DOWNLOAD_URL + SystemUtils.mkLastDirAndExeOrNull(CLANG_17);
            try {
                URL source = new URL(url);
                FileUtils.copyURLToFile(source, defaultParserPath.toFile());
            } catch (IOException e) {
                // A failed download is logged only at debug level. The missing file's path is
                // still returned, and the validity check in buildFileGraph then rejects it.
                logger.debug("Failed to download C++ parser: {}", e.getMessage());
            }
        }
        return defaultParserPath;
    }

    /**
     * Resolves to reachabilityDir/cpp_parser/ followed by the relative path that SystemUtils gives
     * for CLANG_17.
     */
    private static Path defaultParserPath() {
        Path cppParser = Paths.get(CPP_PARSER, SystemUtils.mkLastDirAndExeOrNull(CLANG_17));
        return TempDirUtils.reachabilityDir().resolve(cppParser);
    }

    /**
     * Example: srcRoot /work/app with graphType entryEdges gives
     * reachabilityDir/cpp/entryEdges/app. The result of mkdirs is ignored, so a directory that
     * cannot be created goes unreported here.
     */
    private static Path prepareSrcTmpDir(String graphType, Path srcRoot) {
        String srcName = srcRoot.toFile().getName();
        Path srcTmpDir = TempDirUtils.reachabilityDir().resolve(Paths.get(CPP, graphType, srcName));
        //noinspection ResultOfMethodCallIgnored
        srcTmpDir.toFile().mkdirs();
        return srcTmpDir;
    }

    /**
     * Example: srcRoot /work/app with graphType entryEdges gives app_entryEdges.
     */
    private static String getRequestId(Path srcRoot, String graphType) {
        String name = srcRoot.toFile().getName();
        return String.join(UNDERSCORE, name, graphType);
    }

    /**
     * Collectors.toMap throws IllegalStateException when two dependencies resolve to the same
     * source directory.
     */
    public static Map<Path, Dependency> getDepSrcMap(Collection<Dependency> dependencies) {
        return dependencies.stream().collect(Collectors.toMap(CppFileGraphUtils::getSrcPath, Function.identity()));
    }

    public static Map<Path, ModuleInfo> getModuleInfoSrcMap(Collection<ModuleInfo> moduleInfos) {
        return moduleInfos.stream().collect(Collectors.toMap(CppFileGraphUtils::getSrcPath, Function.identity()));
    }

    /**
     * The source directory sits beside the dependency's path. Example: /cache/foo/pkg gives
     * /cache/foo/s/src.
     */
    public static Path getSrcPath(Dependency dependency) {
        Path parent = dependency.getPath().getParent();
        return resolveSrcPath(parent);
    }

    public static Path getSrcPath(ModuleInfo dependency) {
        String systemPath = dependency.getSystemPath();
        return getSrcPath(systemPath);
    }

    /**
     * A path with no parent makes getParent return null, and resolveSrcPath then throws
     * NullPointerException.
     */
    public static Path getSrcPath(String systemPath) {
        Path parent = Paths.get(systemPath).getParent();
        return resolveSrcPath(parent);
    }

    private static Path resolveSrcPath(Path basePath) {
        return basePath.resolve(S_SRC);
    }

    /**
     * Walks the edges first and then all nodes, so isolated nodes are still reached and nodes on
     * edges arrive several times. The isExtended check in extendNode decides what happens on those
     * repeat visits.
     */
    public static void extendGraph(Graph<FileElement> graph, Dependency dependency) {
        graph.getEdgesStream().forEach(edge -> extendEdge(dependency, edge));
        graph.getNodes().forEach(node -> extendNode(dependency, node));
    }

    /**
     * Uses the same traversal as extendGraph, and the isNormalized check in normalizeNode governs
     * nodes that are seen more than once.
     */
    public static void normalizeGraph(Path srcRoot, Graph<FileElement> graph, Map<Path, Dependency> depSrcMap) {
        graph.getEdgesStream().forEach(edge -> normalizeEdge(srcRoot, edge, depSrcMap));
        graph.getNodes().forEach(node -> normalizeNode(srcRoot, node, depSrcMap));
    }

    private static void extendEdge(Dependency dependency, Edge<FileElement> edge) {
        extendNode(dependency, edge.getSource());
        extendNode(dependency, edge.getTarget());
    }

    private static void normalizeEdge(Path srcRoot, Edge<FileElement> edge, Map<Path, Dependency> depSrcMap) {
        normalizeNode(srcRoot, edge.getSource(), depSrcMap);
        normalizeNode(srcRoot, edge.getTarget(), depSrcMap);
    }

    /**
     * Writes the new label to both the node value and the label attribute, and marks the node
     * extended=true. Example: internal node include/a.h in dependency foo 1.2 becomes
     * foo-1.2/include/a.h.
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
     * Internal nodes take the dependency's own groupId and version. External ones are looked up
     * among its sub-modules' source directories, and keep their label when none matches.
     */
    private static String extendLabel(Dependency dependency, FileElement fileElement) {
        String label = fileElement.getValue();
        if (GraphNodeUtils.isInternal(fileElement)) {
            return insertVersion(label, dependency.getGroupId(), dependency.getVersion());
        } else {
            Collection<ModuleInfo> subModuleInfos = dependency.getSubModuleInfos();
            return extendLabel(label, subModuleInfos);
        }
    }

    /**
     * Example: label src/x.c, name foo and version 2.0 give foo-2.0/src/x.c.
     */
    public static String insertVersion(String label, String name, String version) {
        return name + DASH + version + "/" + label;
    }

    /**
     * On IOException the node is only logged: it keeps its raw value and setNormalizedValue is
     * skipped.
     */
    public static void normalizeNode(Path srcRoot, FileElement node, Map<Path, Dependency> depSrcMap) {
        if (!GraphNodeUtils.isNormalized(node)) {
            try {
                String normalizedValue = getNormalizedValue(srcRoot, node, depSrcMap);
                GraphNodeUtils.setNormalizedValue(node, normalizedValue);
            } catch (IOException e) {
                logger.warn("Unable to normalize node value {}", node);
            }
        }
    }

    private static String getNormalizedValue(Path srcRoot, FileElement node, Map<Path, Dependency> depSrcMap) throws IOException {
        String nodeValue = node.getValue();
        return GraphNodeUtils.isInternal(node) ? GraphNodeUtils.normalizeLabel(srcRoot, nodeValue) : extendLabel(nodeValue, depSrcMap);
    }

    /**
     * Matches by plain string prefix against each dependency's source directory, and the first
     * match in the map's iteration order wins. A value that matches none, or whose normalization
     * fails, is returned unchanged.
     */
    private static String extendLabel(String nodeValue, Map<Path, Dependency> depSrcMap) {
        try {
            for (Map.Entry<Path, Dependency> entry : depSrcMap.entrySet()) {
                Path includeDir = entry.getKey();
                if (nodeValue.startsWith(includeDir.toString())) {
                    Dependency dependency = entry.getValue();
                    String normalizedLabel = GraphNodeUtils.normalizeLabel(includeDir, nodeValue);
                    String groupId = dependency.getGroupId();
                    String version = dependency.getVersion();
                    return insertVersion(normalizedLabel, groupId, version);
                }
            }
        } catch (IOException e) {
            logger.debug("Unable to normalize external node value {}", nodeValue, e);
        }
        return nodeValue;
    }

    /**
     * Matches the same way as the dependency-map overload, but over sub-module source directories
     * built from their system paths, and uses each sub-module's name in place of a groupId.
     */
    private static String extendLabel(String nodeValue, Collection<ModuleInfo> moduleInfos) {
        try {
            // The map is rebuilt on every call. An IllegalStateException from duplicate source
            // directories is not caught by the IOException handler.
            Map<Path, ModuleInfo> moduleInfoSrcMap = getModuleInfoSrcMap(moduleInfos);
            for (Map.Entry<Path, ModuleInfo> entry : moduleInfoSrcMap.entrySet()) {
                Path includeDir = entry.getKey();
                if (nodeValue.startsWith(includeDir.toString())) {
                    ModuleInfo dependency = entry.getValue();
                    String normalizedLabel = GraphNodeUtils.normalizeLabel(includeDir, nodeValue);
                    String name = dependency.getName();
                    String version = dependency.getVersion();
                    return insertVersion(normalizedLabel, name, version);
                }
            }
        } catch (IOException e) {
            logger.debug("Unable to normalize external node value {}", nodeValue, e);
        }
        return nodeValue;
    }
}
