/*
 * Builds a graph of C++ source methods. It locates a parser executable, downloading it if needed,
 * then runs a collector over the project tree that maps each defined mangled symbol to the symbols
 * it references and to its compilation-unit files. That mapping is written to a DOT file,
 * demangled, normalized against the project root and the dependency source directories, and then
 * imported as a Graph of MethodElement. Dependency source directories and every directory beneath
 * them are passed to the collector as include directories. The thread count, exclude patterns and
 * debug flag are fixed once, when the class loads.
 */
package com.soltavex.prioritize.language.cpp;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.MethodElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.utils.ArchiveUtils;
import com.soltavex.prioritize.common.utils.InputUtils;
import com.soltavex.prioritize.common.utils.TempDirUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;
import com.soltavex.prioritize.method.MethodElementGenerator;

import io.mend.analysis.cpp.core.reachability.CppDefedAndRefedMangledNameCollector;
import io.mend.analysis.cpp.core.reachability.DotFileUtil;
import io.mend.core.file.SystemUtils;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CppSourceGraphUtils {

    private static final Logger logger = LoggerFactory.getLogger(CppSourceGraphUtils.class);

    private static final String CPP_PARSER = "cpp_parser";
    private static final String CLANG_17 = "clang-17";
    private static final String MEND_SAST_CPP_PARSER_BINARY = "MEND_SAST_CPP_PARSER_BINARY";
    private static final String MEND_SCA_REACHABILITY_CPP_THREADS = "MEND_SCA_REACHABILITY_CPP_THREADS";
    private static final String CPP_DOWNLOAD_URL_PREFIX = "https://downloads.vendor.example/cpp/";

    private static final String ENTRY_EDGES = "entryEdges";

    /**
     * Taken from the MEND_SCA_REACHABILITY_CPP_THREADS setting when it parses as an integer,
     * otherwise from the number of available processors.
     */
    private static final int CPP_PARSER_THREADS = cppParserThreads();
    /**
     * The third entry uses regex syntax (s?) so that one pattern covers both example and examples
     * directories.
     */
    private static final List<String> CPP_EXCLUDE_PATTERNS = cppExcludePatterns();
    private static final boolean CPP_DEBUG_LOG = InputUtils.enableDebugLog();

    private static final String SOURCE = "source";
    private static final String DASH = "-";

    /**
     * The steps run in a fixed order on the file at dotFilePath: write, demangle, normalize paths,
     * import. Dependencies without a path contribute neither include directories nor base paths.
     */
    public static Graph<MethodElement> buildSourceGraph(Path rootDir, Collection<Dependency> dependencies) throws IOException, InterruptedException {
        // Resolve the path to the C++ parser
        Path cppParser = getCppParser();
        logger.info("C++ parser path: {}", cppParser);
        // Permissions are applied before the validity check, which matters for a parser that
        // getCppParser has just downloaded.
        ArchiveUtils.setPermissions(cppParser);
        if (!ValidationUtils.isValidPath(cppParser)) {
            // This is the only place a failed download surfaces, since getCppParser only logs
            // download errors and returns the path anyway.
            throw new RuntimeException("Invalid C++ parser executable: " + cppParser);
        }

        String requestId = CppSymbolUtils.getRequestId(rootDir, ENTRY_EDGES);
        Map<Path, Dependency> depSrcMap = getDepSrcMap(dependencies);
        List<Path> includeDirs = getIncludeDirs(depSrcMap);

        CppDefedAndRefedMangledNameCollector collector = new CppDefedAndRefedMangledNameCollector(CPP_EXCLUDE_PATTERNS);
        collector.setCppParserExecutable(cppParser);
        collector.processDirectoryTree(rootDir, includeDirs, CPP_PARSER_THREADS, CPP_DEBUG_LOG);
        TreeMap<String, TreeSet<String>> mangledNames = collector.getDefedMangledNameToRefedMangledNames();
        Map<String, Set<String>> mangledNameToSourceFiles = collector.getDefedMangledNameToCuFiles();

        Path sourceSymbols = TempDirUtils.cpp().resolve(SOURCE);
        DotFileUtil.write(mangledNames, mangledNameToSourceFiles, requestId, rootDir, sourceSymbols);
        // The path is rebuilt here from requestId, so it must match the file name
        // DotFileUtil.write uses under sourceSymbols.
        Path dotFilePath = sourceSymbols.resolve(requestId + ".dot");

        CppSymbolUtils.demangleSymbols(dotFilePath);

        MethodElementGenerator methodElementGenerator = new MethodElementGenerator();
        Map<String, Path> basePaths = getBasePaths(rootDir, depSrcMap);
        CppSymbolUtils.normalizeDotFileContent(dotFilePath, basePaths, rootDir);
        DotGraphConverter<MethodElement> dotGraphConverter = new DotGraphConverter<>(methodElementGenerator);
        return dotGraphConverter.importFromDot(dotFilePath);
    }

    private static int cppParserThreads() {
        Integer cppParserThreads = InputUtils.parseInteger(MEND_SCA_REACHABILITY_CPP_THREADS);
        if (cppParserThreads != null) {
            return cppParserThreads;
        } else {
            return Runtime.getRuntime().availableProcessors();
        }
    }

    private static List<String> cppExcludePatterns() {
        return List.of("/3rdparty/", "/bundled/", "/example(s?)/");
    }

    /**
     * Files.walk also yields the start directory, so the set removes the duplicate of srcPath. The
     * resulting list has no defined order.
     */
    private static List<Path> getIncludeDirs(Map<Path, Dependency> depSrcMap) throws IOException {
        Set<Path> result = new HashSet<>();
        List<Path> srcPaths = getSrcPaths(depSrcMap);
        for (Path srcPath : srcPaths) {
            result.add(srcPath);
            result.addAll(getSubDirs(srcPath));
        }
        return result.stream().toList();
    }

    /**
     * Dependencies whose path is null map to a null key, which is filtered out here.
     */
    private static List<Path> getSrcPaths(Map<Path, Dependency> depSrcMap) {
        return depSrcMap.keySet().stream().filter(Objects::nonNull).toList();
    }

    private static Set<Path> getSubDirs(Path srcPath) throws IOException {
        try (Stream<Path> stream = Files.walk(srcPath)) {
            return stream.filter(Files::isDirectory).collect(Collectors.toSet());
        }
    }

    /**
     * An environment override is used only when it names a valid file. Otherwise the default path
     * under the reachability directory is returned, and the binary is fetched there first if it is
     * missing.
     */
    private static Path getCppParser() {
        String envCppParser = System.getenv(MEND_SAST_CPP_PARSER_BINARY);
        if (ValidationUtils.isValidFile(envCppParser)) {
            return Paths.get(envCppParser);
        }

        Path defaultParserPath = defaultCppParserPath();
        if (!ValidationUtils.isValidPath(defaultParserPath)) {
            String url = CPP_DOWNLOAD_URL_PREFIX + SystemUtils.mkLastDirAndExeOrNull(CLANG_17);
            logger.debug("Downloading clang binary from: {}", url);
            try {
                URL source = new URL(url);
                FileUtils.copyURLToFile(source, defaultParserPath.toFile());
            } catch (IOException e) {
                logger.debug("Failed to download C++ parser: {}", e.getMessage());
            }
        }
        return defaultParserPath;
    }

    private static Path defaultCppParserPath() {
        Path cppParser = Paths.get(CPP_PARSER, SystemUtils.mkLastDirAndExeOrNull(CLANG_17));
        return TempDirUtils.reachabilityDir().resolve(cppParser);
    }

    /**
     * Keys each dependency by its source path. When two dependencies share a path, the first one
     * encountered is kept.
     */
    public static Map<Path, Dependency> getDepSrcMap(Collection<Dependency> dependencies) {
        return dependencies.stream().collect(Collectors.toMap(Dependency::getPath, Function.identity(), duplicateDeps()));
    }

    private static BinaryOperator<Dependency> duplicateDeps() {
        return (dep1, dep2) -> dep1;
    }

    /**
     * Maps the project directory's name to its absolute path, and each dependency's name-version
     * to its absolute source path. For example, zlib 1.2.13 at deps/zlib gives zlib-1.2.13 →
     * /abs/deps/zlib. A later entry with the same key overwrites an earlier one.
     */
    private static Map<String, Path> getBasePaths(Path rootDir, Map<Path, Dependency> depSrcMap) {
        Map<String, Path> basePaths = new HashMap<>();
        basePaths.put(rootDir.getFileName().toString(), rootDir.toAbsolutePath());
        depSrcMap.forEach((k, v) -> {
            if (k != null) {
                basePaths.put(v.getName() + DASH + v.getVersion(), k.toAbsolutePath());
            }
        });
        return basePaths;
    }
}
