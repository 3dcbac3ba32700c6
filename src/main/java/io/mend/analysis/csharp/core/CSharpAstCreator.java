/*
 * Generates JSON syntax trees for the C# sources beneath a project root by running an external
 * parser process, and records in the caller's map which AST file belongs to which source file. The
 * parser executable is looked up first through a relative directory resolved from the working
 * location, then through the MEND_SAST_CSHARP_PARSER_BINARY environment variable. Generation walks
 * the root for readable .cs files and writes their paths to a list file in a fresh temporary
 * directory. It then runs the parser on that list while draining its output on background threads,
 * and maps each produced .json file back to its source path.
 */
package io.mend.analysis.csharp.core;

import io.mend.analysis.utils.Configuration;
import io.mend.core.file.FileUtil;
import io.mend.core.file.SystemUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Creates JSON ASTs for a bunch of C# files from a project.
 */
@Slf4j
public class CSharpAstCreator {

    /**
     * @return false if no parser executable was found or the AST generation could not be set up, true else.
     */
    public static boolean mkJsonAsts(Path rootPath, Map<Path, Path> csFileToAstFileAccu) {
        // The parser is looked up again on every call; when neither lookup yields a path, nothing
        // is generated and the caller's map is left untouched.
        Path exeOrNull = mkRoslynParserExeOrNull();
        if (null == exeOrNull) return false;
        // The predicate p -> false excludes nothing, so every readable regular .cs file beneath
        // rootPath is processed.
        return mkJsonAsts(rootPath, csFileToAstFileAccu, exeOrNull, p -> false);
    }

    /**
     * @return false if the AST generation could not be set up, true else.
     */
    public static boolean mkJsonAsts(Path rootPath, Map<Path, Path> csFileToAstFileAccu, Path csharpParserExecutable, Predicate<Path> exclusionPredicate) {
        log.info("Generating AST files for .cs files beneath {}", rootPath);
        // mkFreshTmpDir wraps any failure in a RuntimeException, so an unusable configured temp
        // directory surfaces as an exception rather than a false return; the directory is created
        // even before rootPath is checked.
        Path tmpDir = mkFreshTmpDir();
        Path jsonAstsDir = tmpDir.resolve("jsons");

        try {
            Files.createDirectories(jsonAstsDir);
        } catch (IOException ex) {
            log.warn("Unable to create target directory for JSON asts {}", jsonAstsDir, ex);
            return false;
        }
        if (!Files.isDirectory(rootPath)) {
            log.warn("Project root directory {} does not exist", rootPath);
            return false;
        }

        ArrayList<Path> csFilesToBeProcessed = new ArrayList<>();
        try (Stream<Path> pathStream = FileUtil.walk(rootPath)) {
            // The suffix test lowercases the name, so Foo.CS is included too; the regular-file and
            // readable checks drop directories named like foo.cs and files the parser could not
            // open.
            pathStream
                    .filter(p ->
                            p.getFileName().toString().toLowerCase().endsWith(".cs")
                                    && Files.isRegularFile(p)
                                    && Files.isReadable(p)
                                    && !exclusionPredicate.test(p)
                    )
                    .forEach(csFilesToBeProcessed::add);
        } catch (IOException ex) {
            // If the walk cannot be started the error is only logged and the list stays empty, so
            // the parser is never run and true is still returned.
            log.warn("Problem counting .cs files to be processed", ex);
        }

        int countOfCsFiles = csFilesToBeProcessed.size();
        // With zero files the parser is not started and the map is not changed, yet the method
        // still reports success.
        if (0 != countOfCsFiles) {
            log.info("Counted {} .cs file(s)", countOfCsFiles);

            // Write the files to be analyzed to a file that we will hand over to the AST generator.
            Path csFilesListFile = jsonAstsDir.resolve("files.txt");
            // Each collected path, already prefixed by rootPath from the walk, goes on its own
            // line, and Files.newBufferedWriter writes it as UTF-8.
            try (BufferedWriter wr = Files.newBufferedWriter(csFilesListFile)) {
                for (Path csFileToBeProcessed : csFilesToBeProcessed) {
                    wr.write(csFileToBeProcessed.toString());
                    wr.write("\n");
                }
            } catch (IOException ex) {
                log.warn("Problem writing files to be analyzed to {}", csFilesListFile, ex);
                return false;
            }

            // The collection step below runs whatever this call returns and maps every .json file
            // it finds in jsonAstsDir.
            mkAstsViaRoslynParser(rootPath, jsonAstsDir, csFilesListFile, csharpParserExecutable);

            // Collect the generated JSON ASTs into a map from .cs files to JSON ASTs.
            try (Stream<Path> pathStream = FileUtil.walk(jsonAstsDir)) {
                pathStream
                        .filter(p -> p.getFileName().toString().endsWith(".json"))
                        .forEachOrdered(astPath -> {
                            // For jsonAstsDir/src/Foo.cs.json the relative string is
                            // "src/Foo.cs.json"; cutting the five characters of ".json" leaves
                            // "src/Foo.cs", which resolves to rootPath/src/Foo.cs, so the mapping
                            // relies on the parser mirroring the source layout under the target
                            // directory.
                            String relPathAsString = jsonAstsDir.relativize(astPath).toString();

                            // Remove the ".json" suffix to get the relative path of the .cs file (relative to the root
                            // directory) that was parsed.
                            String csRelPathAsString = relPathAsString.substring(
                                    0,
                                    relPathAsString.length() - ".json".length()
                            );
                            Path csPath = rootPath.resolve(csRelPathAsString);
                            // Key and value are normalized so lookups by normalized paths match;
                            // an entry for the same normalized source path replaces an existing
                            // one, and other entries already in the caller's map are kept.
                            csFileToAstFileAccu.put(
                                    FileUtil.normalizeQuietly(csPath),
                                    FileUtil.normalizeQuietly(astPath)
                            );
                        });
            } catch (Exception ex) {
                // Any failure during traversal, unchecked ones included, is only logged, and
                // entries added before it stay in the map.
                log.warn("Problem traversing JSON ASTs", ex);
            }

            // The count is the size of the whole accumulator, so it includes entries that were in
            // the map before this call.
            log.info("Generated altogether {} AST files for .cs files", csFileToAstFileAccu.size());
        }

        return true;
    }

    /**
     * Create a new temporary directory for the JSON ASTs.
     */
    private static Path mkFreshTmpDir() {
        try {
            // createTempDirectory appends a unique suffix to "jsonAsts", so separate runs never
            // write into the same output directory.
            return Files.createTempDirectory(
                    Configuration.getInstance().getTempDirAsPath(),
                    "jsonAsts"
            );
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * @return true if successful, false else.
     */
    private static boolean mkAstsViaRoslynParser(Path projectRootDir, Path targetDirectory, Path csFilesListFile, Path roslynParser) {
        // Run the parser with the project root, the target directory and the file listing the .cs files.
        try {
            // Passing an argument array avoids shell parsing, so paths with spaces reach the
            // parser as single arguments in the order root, target directory, list file.
            Process proc = Runtime.getRuntime()
                    .exec(
                            new String[]{roslynParser.toString(), projectRootDir.toString(), targetDirectory.toString(), csFilesListFile.toString()}
                    );

            InputStream inputStream = proc.getInputStream();
            InputStream errorStream = proc.getErrorStream();
            // Both output streams are drained on their own threads before waitFor; otherwise a
            // child that fills its pipe buffer would block and waitFor would never return.
            logAsynchronouslyAndCloseStream(inputStream, "stdout of C# AST generation thread");
            logAsynchronouslyAndCloseStream(errorStream, "stderr of C# AST generation thread");

            // Blocks with no timeout until the parser exits; only exit code 0 counts as success.
            int exitCode = proc.waitFor();
            if (0 == exitCode) {
                return true;
            } else {
                log.warn("Parsing C# resulted in exit code {}", exitCode);
                return false;
            }
        } catch (IOException | InterruptedException ex) {
            log.warn("Unable to parse C# files", ex);
            return false;
        }
    }

    /**
     * Returns at once; the started thread reads UTF-8 lines until end of stream, logs each
     * prefixed with the description, and closes the stream through the reader when done or on
     * error.
     */
    public static void logAsynchronouslyAndCloseStream(InputStream inputStream, String streamDescForLog) {
        // Start a thread that gobbles up the given stream and logs each line.
        new Thread(() -> {
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8)
            )) {
                br.lines().forEach(line -> log.info("{}: {}", streamDescForLog, line));
            } catch (Exception ex) {
                log.warn("Problem while gobbling up stream {}", streamDescForLog, ex);
            }
        }).start();
    }

    /**
     * A path found by mkRoslynParserExeOrNull_dvl wins; the environment variable is consulted only
     * when that lookup yields null.
     */
    public static Path mkRoslynParserExeOrNull() {
        Path candidate = mkRoslynParserExeOrNull_dvl();
        if (null == candidate) {
            candidate = mkRoslynParserExeOrNull_prod();
        }
        return candidate;
    }

    private static Path mkRoslynParserExeOrNull_prod() {
        String candidate = System.getenv("MEND_SAST_CSHARP_PARSER_BINARY");
        Path candidatePath;
        // The variable must name an executable file; an unset variable or a non-executable path
        // both lead to a warning carrying a stack trace and a null result.
        if (
                null != candidate
                        && Files.isExecutable(candidatePath = Path.of(candidate))
        ) {
            return candidatePath;
        }
        log.warn(
                "Unable to locate C# parser executable via environment variable {} - candidate was '{}'",
                "MEND_SAST_CSHARP_PARSER_BINARY",
                candidate,
                new Exception("Invalid env var value for C# parser")
        );
        return null;
    }

    private static Path mkRoslynParserExeOrNull_dvl() {
        // The fixed relative directory is joined with the name SystemUtils returns for
        // "csharp-ast" and handed to FileUtil.resolveInSelfOrAncestorOrNull, whose result is
        // returned as is.
        String lastDirAndExe = SystemUtils.mkLastDirAndExeOrNull("csharp-ast");
        Path resolvedOrNull = FileUtil.resolveInSelfOrAncestorOrNull(
                Path.of("CSharpDetection/sast-csharp-core/target/dotnet/" + lastDirAndExe)
        );
        return null == resolvedOrNull
                ? null
                : resolvedOrNull;
    }
}
