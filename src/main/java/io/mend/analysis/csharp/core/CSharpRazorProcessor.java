/*
 * Generates C# sources for Razor (.cshtml and .razor) files under a project root by running an
 * external parser executable with the --razor option, then maps each Razor file to its generated
 * C# file. The entry method creates a fresh temp directory and counts Razor files. It launches the
 * external process only when at least one Razor file is found, and the process writes into a
 * razorCSharpFiles subdirectory whose layout mirrors the project. The executable is looked up
 * first in a development build tree and then through an environment variable. Results go into a
 * caller-supplied map keyed by normalized Razor path.
 */
package io.mend.analysis.csharp.core;

import io.mend.analysis.utils.Configuration;
import io.mend.core.file.FileUtil;
import io.mend.core.file.SystemUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CSharpRazorProcessor {

    /**
     * Returns null only if the root is not a directory or if generation ran but left no target
     * directory. When no Razor files were counted it still returns the target path, which then has
     * not been created. Each generated file name is expected to be the Razor relative path plus
     * ".cs", so the generated file Views/Home/Index.cshtml.cs maps back to
     * rootPath/Views/Home/Index.cshtml.
     */
    public static Path mkCSharpFilesReturningTargetDirOrNull(final Path rootPath, final Map<Path, Path> razorToCsFileAccu) {
        log.info("Generating C# files for Razor files beneath {}", rootPath);
        // The temp directory is created before the root check, so it exists even when null is
        // returned; failure to create it surfaces as a RuntimeException.
        final Path tmpDir = mkFreshTmpDir();
        if (!Files.isDirectory(rootPath)) {
            log.warn("Project root directory {} does not exist", rootPath);
            return null;
        }
        long countOfRazorFiles = 0L;
        try (final Stream<Path> pathStream = FileUtil.walk(rootPath)) {
            countOfRazorFiles = pathStream
                    .filter(p -> isRazorFile(p) && Files.isRegularFile(p))
                    .count();
        } catch (IOException ex) {
            // If counting fails the count stays zero, so generation is skipped and the
            // not-yet-created target directory is returned.
            log.warn("Problem counting Razor files to be processed", ex);
        }

        final Path tgtDir = tmpDir.resolve("razorCSharpFiles");
        if (0L != countOfRazorFiles) {
            log.info("Counted {} Razor file(s)", countOfRazorFiles);
            // The boolean result is ignored; success is judged instead by whether the target
            // directory exists afterwards.
            mkCSharpsFromRazorFiles(rootPath, tgtDir);
            if (!Files.isDirectory(tgtDir)) {
                log.warn("Root directory for C# files from Razor does not exist after running, so unexpectedly, C# generation failed");
                return null;
            }
            try (final Stream<Path> pathStream =  FileUtil.walk(tgtDir)) {
                pathStream
                        .filter(p -> p.getFileName().toString().endsWith(".cs"))
                        .forEachOrdered(csPath -> {
                            final String relPathAsString = tgtDir.relativize(csPath).toString();
                            // Strips the trailing three characters ".cs" to recover the Razor
                            // file's relative path.
                            final String razorRelPathAsString = relPathAsString.substring(0, relPathAsString.length() - 3);
                            final Path razorPath = rootPath.resolve(razorRelPathAsString);
                            razorToCsFileAccu.put(FileUtil.normalizeQuietly(razorPath), FileUtil.normalizeQuietly(csPath));
                        });
            } catch (Exception ex) {
                log.warn("Problem traversing generator C# files for Razor", ex);
            }
            // The size includes any entries the caller had already put in the accumulator.
            log.info("Generated altogether {} C# files for Razor files", razorToCsFileAccu.size());
        }
        return tgtDir;
    }

    /**
     * Lower-casing makes the match case-insensitive, so Index.CSHTML also counts.
     */
    public static boolean isRazorFile(final Path file) {
        final String lowerCaseFileName = file.getFileName().toString().toLowerCase();
        return lowerCaseFileName.endsWith(".cshtml")
                || lowerCaseFileName.endsWith(".razor");
    }

    private static Path mkFreshTmpDir() {
        try {
            return Files.createTempDirectory(Configuration.getInstance().getTempDirAsPath(), "csharpsForRazor");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns true only when an executable was found and the process exited with code 0. Both
     * output streams are drained on background threads so the child is not stalled on a full pipe
     * while this thread waits.
     */
    private static boolean mkCSharpsFromRazorFiles(final Path projectRootDir, final Path targetDirectory) {
        final String exeOrNull = mkRoslynParserExeOrNull();
        if (null == exeOrNull) {
            return false;
        }
        try {
            final Process proc = Runtime.getRuntime().exec(new String[] { exeOrNull, "--razor", projectRootDir.toString(), targetDirectory.toString() });
            final InputStream inputStream = proc.getInputStream();
            final InputStream errorStream = proc.getErrorStream();
            logAsynchronouslyAndCloseStream(inputStream, "stdout of Razor processing thread");
            logAsynchronouslyAndCloseStream(errorStream, "stderr of Razor processing thread");
            // This waits for the process only, not for the logging threads, so output lines may
            // still be logged after the method returns.
            int exitCode = proc.waitFor();
            if (0 == exitCode) {
                return true;
            }
            log.warn("Parsing Razor resulted in exit code {}", exitCode);
            return false;
        } catch (IOException | InterruptedException ex) {
            log.warn("Unable to parse Razor files", ex);
            return false;
        }
    }

    /**
     * Starts a thread that is never joined; it logs each UTF-8 line with the description and
     * closes the stream when reading ends or fails.
     */
    private static void logAsynchronouslyAndCloseStream(final InputStream inputStream, final String streamDescForLog) {
        new Thread(() -> {
            try (final BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                br.lines().forEach(line -> log.info("{}: {}", streamDescForLog, line));
            } catch (Exception ex) {
                log.warn("Problem while gobbling up stream {}", streamDescForLog, ex);
            }
        }).start();
    }

    /**
     * The environment variable is consulted only when the development-tree lookup yields null.
     */
    private static String mkRoslynParserExeOrNull() {
        String candidate = mkRoslynParserExeOrNull_dvl();
        if (null == candidate) {
            candidate = mkRoslynParserExeOrNull_prod();
        }
        return candidate;
    }

    /**
     * Accepts the variable's value only if it names an executable file; otherwise it logs the
     * candidate and returns null.
     */
    private static String mkRoslynParserExeOrNull_prod() {
        final String candidate = System.getenv(EnvVarNames.MEND_SAST_CSHARP_PARSER_BINARY);
        if (null != candidate && Files.isExecutable(Path.of(candidate))) {
            return candidate;
        }
        log.warn("Unable to locate C# parser executable via environment variable {} - candidate was '{}'", EnvVarNames.MEND_SAST_CSHARP_PARSER_BINARY, candidate);
        return null;
    }

    private static String mkRoslynParserExeOrNull_dvl() {
        final String lastDirAndExe = SystemUtils.mkLastDirAndExeOrNull("csharp-ast");
        final Path resolvedOrNull = FileUtil.resolveInSelfOrAncestorOrNull(Path.of("CSharpDetection/sast-csharp-core/target/dotnet/" + lastDirAndExe));
        // A null result lets the caller fall back to the environment variable.
        return null == resolvedOrNull ? null : resolvedOrNull.toString();
    }

}
