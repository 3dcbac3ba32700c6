/*
 * Runs an external C# parser over a source tree, turns its class-level DOT output into a
 * Graph<ClassElement>, and collects dependency DLLs to feed that parser. buildFileGraph first
 * locates the parser: an environment variable wins, otherwise a copy under the reachability temp
 * dir is used, downloaded and unzipped on first need. It then runs the computation into a
 * per-source, per-graph-type temp dir, strips DLL names from the node labels in place, and imports
 * the file. The DLL helpers walk the directory holding each artifact or submodule path and keep
 * .dll files outside test subdirectories.
 */
package com.soltavex.prioritize.language.dotnet;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.ModuleInfo;
import com.soltavex.prioritize.common.utils.ArchiveUtils;
import com.soltavex.prioritize.common.utils.ParserUtils;
import com.soltavex.prioritize.common.utils.TempDirUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;
import com.soltavex.prioritize.klass.ClassElementGenerator;

import io.mend.analysis.csharp.core.reachability.CSharpReferencedTypesComputation;
import io.mend.analysis.csharp.core.reachability.ReachabilityResult;
import io.mend.core.file.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class DotnetClassGraphUtils {

    private static final Logger logger = LoggerFactory.getLogger(DotnetClassGraphUtils.class);

    /**
     * Names the environment variable that may point to a parser executable; when it names a valid
     * file, the downloaded copy is never touched.
     */
    private static final String MEND_SAST_CSHARP_PARSER_BINARY = "MEND_SAST_CSHARP_PARSER_BINARY";
    private static final String DOTNET_PARSER = "dotnet_parser";
    private static final String DOTNET = "dotnet";
    private static final String UNDERSCORE = "_";
    private static final String DLL_EXT = ".dll";
    private static final String TEST_SUB_DIR = ParserUtils.subDir("test");
    private static final String CSHARP_AST = "csharp-ast";
    private static final String CSHARP_AST_ZIP = "csharp-ast.zip";
    private static final String CSHARP_AST_DOWNLOAD_URL = "https://downloads.parser-host.example/dotnet/csharp-ast.zip";
    private static final String CSHARP_AST_SUB_DIR = "csharp-ast/bin/release/net6.0";
    /**
     * The lookbehind starts the match just after label=". Group 1 is the bracketed text ending in
     * .dll] right before the closing quote, and because the leading .+ is greedy, the last such
     * bracket on the line is taken.
     */
    private static final String LABEL_DLL_REGEX = "(?<=label=\").+(\\[.+\\.dll])\"";
    private static final String EMPTY_STRING = "";
    private static final String LINE_BREAK = "\n";

    public static Graph<ClassElement> buildFileGraph(String graphType, Path srcRoot, List<Path> dllPaths) throws IOException {
        Path dotnetParser = getDotnetParser();
        logger.info("Dotnet parser path: {}", dotnetParser);
        // Permissions are set before the validity check; if the path still fails it, a
        // RuntimeException aborts the build.
        ArchiveUtils.setPermissions(dotnetParser);
        if (!ValidationUtils.isValidPath(dotnetParser)) {
            throw new RuntimeException("Invalid dotnet parser executable");
        }
        CSharpReferencedTypesComputation computation = new CSharpReferencedTypesComputation();
        computation.setCSharpParserExecutable(dotnetParser);
        // Example: srcRoot /work/app with graph type entryEdges gives request id app_entryEdges
        // and temp dir <reachabilityDir>/dotnet/entryEdges/app.
        String requestId = getRequestId(srcRoot, graphType);
        Path srcTmpDir = prepareSrcTmpDir(graphType, srcRoot);
        ReachabilityResult reachabilityResult = computation.mkReachabilityResult(requestId, srcRoot, srcTmpDir, dllPaths);
        // Errors reported by the computation are only logged, and the dot file it names is read
        // regardless.
        logResponseErrors(srcRoot, reachabilityResult);
        Path dotFilePath = reachabilityResult.outputDotFilePath();
        // The file is rewritten in place before import, so node labels reach ClassElementGenerator
        // without the DLL suffix.
        normalizeDotFileContent(dotFilePath);
        ClassElementGenerator classElementGenerator = new ClassElementGenerator();
        DotnetClassDotGraphConverter converter = new DotnetClassDotGraphConverter(classElementGenerator);
        return converter.importFromDot(dotFilePath);
    }

    /*
    removes the dll name from the label
    before: "egen.slf4j-api.CompletableFuture___pathname__x_" [label="egen.slf4j-api.CompletableFuture[org.slf4j:slf4j-api:1.7.25.dll]"]
    normalized: "egen.slf4j-api.CompletableFuture___pathname__x_" [label="egen.slf4j-api.CompletableFuture"]
     */
    private static void normalizeDotFileContent(Path dotFilePath) throws IOException {
        // The whole file is held in memory. Every line, the last included, is written back
        // followed by \n, and Files.writeString overwrites the file as UTF-8.
        StringBuilder stringBuilder = new StringBuilder();
        List<String> lines = Files.readAllLines(dotFilePath, StandardCharsets.UTF_8);

        for (String line : lines) {
            String normalizedLine = normalizeLine(line);
            stringBuilder.append(normalizedLine);
            stringBuilder.append(LINE_BREAK);
        }
        Files.writeString(dotFilePath, stringBuilder);
    }

    private static String normalizeLine(String line) {
        Pattern pattern = Pattern.compile(LABEL_DLL_REGEX);
        Matcher matcher = pattern.matcher(line);
        // Only the first match per line is used, but replace then removes every occurrence of that
        // bracketed text in the line. Example: label="a.B[x.dll]" becomes label="a.B".
        if (matcher.find()) {
            String group = matcher.group(1);
            return line.replace(group, EMPTY_STRING);
        }
        return line;
    }

    private static Path prepareSrcTmpDir(String graphType, Path srcRoot) {
        String srcName = srcRoot.toFile().getName();
        Path srcTmpDir = TempDirUtils.reachabilityDir().resolve(Paths.get(DOTNET, graphType, srcName));
        // The result of mkdirs is ignored, so a later run with the same source name and graph type
        // reuses the directory.
        srcTmpDir.toFile().mkdirs();
        return srcTmpDir;
    }

    private static String getRequestId(Path srcRoot, String graphType) {
        String name = srcRoot.toFile().getName();
        return String.join(UNDERSCORE, name, graphType);
    }

    private static void logResponseErrors(Path srcRoot, ReachabilityResult reachabilityResult) {
        if (!reachabilityResult.success()) {
            logger.debug("File graph build was unsuccessful for module at {}", srcRoot);
        }
        Collection<String> errorMessages = reachabilityResult.errorMessages();
        if (!CollectionUtils.isEmpty(errorMessages)) {
            logger.debug("File graph build error messages {}", errorMessages);
        }
    }

    private static Path getDotnetParser() {
        String envDotnetParser = System.getenv(MEND_SAST_CSHARP_PARSER_BINARY);
        if (ValidationUtils.isValidFile(envDotnetParser)) {
            return Paths.get(envDotnetParser);
        }
        Path defaultParserPath = defaultParserPath();
        if (!ValidationUtils.isValidPath(defaultParserPath)) {
            // The default path is returned whether or not the download worked; buildFileGraph's
            // validity check catches a path that still doesn't exist.
            DotnetClassGraphUtils.handleDotnetParserZip();
        }
        return defaultParserPath;
    }

    private static void handleDotnetParserZip() {
        File dotnetParserZipFile = dotnetParserZipFile();
        try {
            URL source = new URL(CSHARP_AST_DOWNLOAD_URL);
            // A zip left from an earlier run is reused rather than fetched again, and it is
            // unzipped into its own dotnet_parser directory on every call.
            if (!dotnetParserZipFile.exists()) {
                FileUtils.copyURLToFile(source, dotnetParserZipFile);
            }
            ArchiveUtils.unzip(dotnetParserZipFile, dotnetParserZipFile.getParent());
        } catch (IOException e) {
            logger.debug("Failed to download dotnet parser: {}", e.getMessage());
            FileUtils.deleteQuietly(dotnetParserZipFile);
        }
    }

    private static Path defaultParserPath() {
        // Resolves to <reachabilityDir>/dotnet_parser/csharp-ast/bin/release/net6.0/ plus the name
        // SystemUtils builds from csharp-ast.
        Path dotnetParser = Paths.get(DOTNET_PARSER, CSHARP_AST_SUB_DIR, SystemUtils.mkLastDirAndExeOrNull(CSHARP_AST));
        return TempDirUtils.reachabilityDir().resolve(dotnetParser);
    }

    private static File dotnetParserZipFile() {
        Path dotnetParserZipPath = Paths.get(DOTNET_PARSER, CSHARP_AST_ZIP);
        return TempDirUtils.reachabilityDir().resolve(dotnetParserZipPath).toFile();
    }

    public static List<Path> getDllPaths(Collection<Dependency> dependencies) throws IOException {
        if (dependencies == null) {
            return Collections.emptyList();
        }
        return getValidDllPaths(dependencies);
    }

    private static List<Path> getValidDllPaths(Collection<Dependency> dependencies) throws IOException {
        // A set, so a DLL found by several dependencies appears once; the order of the returned
        // list is not fixed.
        Set<Path> result = new HashSet<>();

        Set<Dependency> validDeps = ValidationUtils.getValidDeps(dependencies);
        for (Dependency validDep : validDeps) {
            File artifact = validDep.getArtifact();
            // The artifact's parent directory is walked, so every DLL beside or below the artifact
            // is collected, not only the artifact itself.
            String systemPath = artifact.getAbsolutePath();
            Set<Path> dllPaths = listDllPaths(systemPath);
            if (!dllPaths.isEmpty()) {
                result.addAll(dllPaths);
            }
        }
        return new ArrayList<>(result);
    }

    private static Set<Path> listDllPaths(String systemPath) throws IOException {
        Path rootDir = Paths.get(systemPath).getParent();
        return listDllPaths(rootDir);
    }

    private static Set<Path> listDllPaths(Path rootDir) throws IOException {
        // Files.walk includes rootDir and all its descendants, and a missing directory throws an
        // IOException to the caller. Try-with-resources closes the stream and releases directory
        // handles.
        try (Stream<Path> stream = Files.walk(rootDir)) {
            return stream
                    .filter(DotnetClassGraphUtils::isDllFile)
                    .filter(path -> !(File.separator + rootDir.relativize(path)).contains(TEST_SUB_DIR))
                    .collect(Collectors.toSet());
        }
    }

    private static boolean isDllFile(Path path) {
        File file = path.toFile();
        return file.isFile() && file.getName().endsWith(DLL_EXT);
    }

    public static Set<Path> getRootDlls(Dependency dependency) throws IOException {
        Path rootDir = dependency.getArtifact().getParentFile().toPath();
        return listDllPaths(rootDir);
    }

    public static List<Path> getSubDlls(Dependency dependency) throws IOException {
        Set<Path> result = new HashSet<>();
        // Each submodule system path is handled like an artifact path: its parent directory is
        // walked, and the results are merged without duplicates.
        Collection<ModuleInfo> moduleInfos = dependency.getSubModuleInfos();
        for (ModuleInfo moduleInfo : moduleInfos) {
            String systemPath = moduleInfo.getSystemPath();
            Set<Path> dllPaths = listDllPaths(systemPath);
            if (!dllPaths.isEmpty()) {
                result.addAll(dllPaths);
            }
        }
        return new ArrayList<>(result);
    }
}
