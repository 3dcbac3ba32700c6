/*
 * Runs an external Python parser over every Python file under a project root and maps each source
 * file to the JSON AST file it produced. mkJsonAsts writes the matching file paths into a list
 * file inside a fresh temp directory, passes that list and an output directory to
 * mkAstsViaPythonParser, then reads each generated JSON's orig_file field to fill the caller's
 * map. The executable comes from an explicit override, else a development-layout lookup, else the
 * environment variable. The child's stdout and stderr lines are scanned to count reported
 * exceptions and to collect files whose error messages hint at 2.7 code, and -1 signals a failure
 * that stops the run.
 */
package io.mend.analysis.python.core;

import com.google.gson.Gson;

import io.mend.analysis.utils.Configuration;
import io.mend.core.file.FileUtil;
import io.mend.core.file.SystemUtils;
import io.mend.core.util.DoNotObfuscate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PythonAstCreator {

    /**
     * Generates JSON representations of the Python ASTs for all source files beneath the given project root directory.
     *
     * @param rootPath                Project root directory
     * @param pythonFileToAstFileAccu Map to be extended by mapping Python file to corresponding JSON AST file
     * @param overridingPythonParserExecutableOrNull Override for usual pick-get-the-executable-from-the-env-var logic
     * @param exclusionPredicate that Python scripts can exclude their own files etc. from parsing to avoid AST generation errors
     * @return Number of exceptions during parsing, or -1 if exceptions hinder continuation
     */
    public static int mkJsonAsts(Path rootPath, Map<Path, Path> pythonFileToAstFileAccu,
                                 Path overridingPythonParserExecutableOrNull, Predicate<Path> exclusionPredicate) {
        log.info("Generating AST files for Python files beneath {}", rootPath);
        // A missing or non-directory root ends the run with -1 before any temp directory is
        // created.
        if (!Files.isDirectory(rootPath)) {
            log.warn("Project root directory {} does not exist", rootPath);
            return -1;
        }

        // Fetch all Python files beneath root directory and place names in a file
        var tmpDir = mkFreshTmpDir();
        // The JSON directory is only resolved here, never created by this code, so its existence
        // after the run shows that the parser produced output.
        var jsonAstsDir = tmpDir.resolve("jsons");
        var filesListFile = tmpDir.resolve("filesList.txt");

        // The one-element array lets the lambda below count files, since captured locals must be
        // effectively final.
        var fileCount = new long[1];
        // The writer is closed by try-with-resources before the parser starts, so the list file is
        // complete when the executable reads it.
        try (var textWriter = Files.newBufferedWriter(filesListFile)){
            FileUtil.execForEachFileOrDirBeneathDirInAlphabeticalOrder(rootPath, file -> {
                // Extension is checked first, then that the path is a regular file, so a directory
                // named like "lib.py" is skipped; excluded files never reach the list.
                if (hasPythonExtension(file) && Files.isRegularFile(file) && !exclusionPredicate.test(file)) {
                    ++fileCount[0];
                    try {
                        // One path per line, in the alphabetical order of the traversal and in the
                        // form the traversal yields.
                        textWriter.write(file.toString() + "\n");
                    } catch (Exception ex) {
                        // The lambda cannot throw the checked IOException from write, so it is
                        // wrapped; runtime exceptions pass through unchanged and both end in the
                        // catch below, returning -1.
                        if (ex instanceof RuntimeException rex) {
                            throw rex;
                        } else {
                            throw new RuntimeException(ex);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            log.warn("Caught exception while collecting Python files to process", ex);
            return -1;
        }
        var numExceptions = 0;
        // With zero files the parser is never launched, the map stays untouched and 0 is returned.
        if (0 != fileCount[0]) {
            log.info("Counted {} Python file(s)", fileCount[0]);
            // Invoke Python parser to parse all files in one turn
            numExceptions = mkAstsViaPythonParser(filesListFile, jsonAstsDir, overridingPythonParserExecutableOrNull);
            // A -1 from the parser run does not stop here; if the output directory exists the
            // method goes on mapping whatever JSON was written and returns that -1 at the end.
            if (!Files.isDirectory(jsonAstsDir)) {
                log.warn("Root directory for JSON ASTs does not exist after parsing, so unexpectedly, JSON generation failed");
                return -1;
            }

            // Create mapping from Python file to AST JSON file
            var gson = new Gson();
            // The walk stream is closed by try-with-resources so directory handles are released
            // even if mapping fails.
            try (var pathStream = FileUtil.walk(jsonAstsDir)){
                pathStream.filter(p -> p.getFileName().toString().endsWith(".json"))
                    .forEachOrdered(astPath -> {
                        try {
                            var astFileContent = Files.readString(astPath);
                            // An empty JSON file has no orig_file to read, so it is skipped with a
                            // warning rather than parsed.
                            if (astFileContent.isEmpty()) {
                                log.warn("Unable to determine original Python file name for {}: file empty", astPath);
                            } else {
                                // If the JSON lacks orig_file the field stays null and Path.of
                                // throws, which the catch below logs for this file only.
                                var pythonPath = Path.of(gson.fromJson(astFileContent, FileOnlyClass.class).orig_file);
                                // Both paths are normalized so lookups by normalized source path
                                // match; if two AST files name the same source, the later one in
                                // walk order overwrites the earlier.
                                pythonFileToAstFileAccu.put(FileUtil.normalizeQuietly(pythonPath), FileUtil.normalizeQuietly(astPath));
                            }
                        } catch (Exception ex) {
                            log.warn("Unable to determine original Python file name for {}", astPath, ex);
                        }
                    });
            } catch (Exception ex) {
                // A traversal failure is only logged, so entries added before it stay in the map.
                log.warn("Problem traversing JSON ASTs", ex);
            }
            // The logged size counts entries already in the caller's map before this call as well.
            log.info("Generated altogether {} AST files for Python files, had {} exceptions",
                pythonFileToAstFileAccu.size(), numExceptions);
        }
        return numExceptions;
    }

    /**
     * Gson fills orig_file from the JSON field of the same name and ignores every other field of
     * the AST.
     */
    @DoNotObfuscate
    private static class FileOnlyClass {
        public String orig_file;
    }

    /**
     * Case-insensitive, so "A.PY" and "stubs.pyi" match while "x.pyc" does not.
     */
    public static boolean hasPythonExtension(Path path) {
        var lowerCaseFileName = path.getFileName().toString().toLowerCase();
        return lowerCaseFileName.endsWith(".py") || lowerCaseFileName.endsWith(".pyi");
    }

    /**
     * Each call creates a new directory under the configured temp dir with prefix "jsonAsts"; a
     * failure is rethrown unchecked, so mkJsonAsts throws instead of returning -1.
     */
    private static Path mkFreshTmpDir() {
        try {
            return Files.createTempDirectory(Configuration.getInstance().getTempDirAsPath(), "jsonAsts");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Whole-line match; a line such as "Parsing 'a.py' resulted in an exception: ..." adds one to
     * the count, with word boundaries keeping "Parsing" from matching inside a longer word.
     */
    private static final Pattern LINE_WITH_EXCEPTION = Pattern.compile("^.*\\bParsing\\b.*\\bresulted in an exception\\b.*$");

    private static final Pattern LINE_WITH_ERROR_MESSAGE_HINTING_AT_2_7_CODE__EXCEPT_CLAUSE =
        Pattern.compile("^Parsing '([^']+)' .*'multiple exception types must be parenthesized .*$");
    private static final Pattern LINE_WITH_ERROR_MESSAGE_HINTING_AT_2_7_CODE__DECIMAL_LITERAL =
        Pattern.compile("^Parsing '([^']+)' .*'invalid decimal literal .*$");
    private static final Pattern LINE_WITH_ERROR_MESSAGE_HINTING_AT_2_7_CODE__HEX_LITERAL =
        Pattern.compile("^Parsing '([^']+)' .*'invalid hexadecimal literal .*$");
    private static final Pattern LINE_WITH_ERROR_MESSAGE_HINTING_AT_2_7_CODE__PRINT_STMT =
        Pattern.compile("^Parsing '([^']+)' .*'Missing parentheses in call to 'print'.*$");
    private static final Pattern LINE_WITH_ERROR_MESSAGE_HINTING_AT_2_7_CODE__LEADING_ZEROS =
        Pattern.compile("^Parsing '([^']+)' .*'leading zeros in decimal integer literals .*$");
    private static final Pattern LINE_WITH_ERROR_MESSAGE_HINTING_AT_2_7_CODE__FUNC_PARAMS =
        Pattern.compile("^Parsing '([^']+)' .*'Function parameters cannot be parenthesized .*$");

    /**
     * @param projectRootDirOrFilesList directory to be processed or path of the "filesList.txt" file
     * @param targetDirectory the directory AST JSON files will be written to
     * @param overridingPythonParserExecutableOrNull Executable to be used; if <code>null</code>, the one from the
     * {@link EnvVarNames#MEND_SAST_PYTHON_PARSER_BINARY} environment variable will be used.
     * @return Number of exceptions during parsing, or -1 if exceptions hinder continuation
     */
    private static int mkAstsViaPythonParser(Path projectRootDirOrFilesList, Path targetDirectory,
                                             Path overridingPythonParserExecutableOrNull) {
        // An override wins; otherwise the executable is looked up, and a null result ends the run
        // with -1 before any process is started.
        var exeOrNull = null != overridingPythonParserExecutableOrNull
            ? overridingPythonParserExecutableOrNull.toString() : mkPythonParserExeOrNull();
        if (null == exeOrNull) {
            return -1;
        }

        // Invoke Python parser and wait for JSON ASTs to be generated
        var numExceptions = new int[1];
        // Filled from both stream gobbler threads, hence synchronized on the collection
        var filesWithHintsFor2_7Code = new LinkedHashSet<String>();
        try {
            // The command is passed as an array, so each argument goes to the executable as-is
            // without shell splitting; the arguments are the list file or directory, then the
            // output directory.
            var proc = Runtime.getRuntime().exec(new String[] {
                exeOrNull,
                projectRootDirOrFilesList.toString(),
                targetDirectory.toString(),
            });
            var inputStream = proc.getInputStream();
            var errorStream = proc.getErrorStream();

            // One consumer serves both streams. A line may both count as an exception and add a
            // hint, and the hint patterns are tried in order with the first match winning.
            final Consumer<String> lineConsumer = line -> {
                if (LINE_WITH_EXCEPTION.matcher(line).matches()) {
                    // Both stream threads may call this at once, so the increment is guarded by
                    // the array itself.
                    synchronized (numExceptions) {
                        ++numExceptions[0];
                    }
                }
                var matcher = LINE_WITH_ERROR_MESSAGE_HINTING_AT_2_7_CODE__EXCEPT_CLAUSE.matcher(line);
                if (!matcher.matches()) {
                    matcher = LINE_WITH_ERROR_MESSAGE_HINTING_AT_2_7_CODE__DECIMAL_LITERAL.matcher(line);
                    if (!matcher.matches()) {
                        matcher = LINE_WITH_ERROR_MESSAGE_HINTING_AT_2_7_CODE__HEX_LITERAL.matcher(line);
                        if (!matcher.matches()) {
                            matcher = LINE_WITH_ERROR_MESSAGE_HINTING_AT_2_7_CODE__PRINT_STMT.matcher(line);
                            if (!matcher.matches()) {
                                matcher = LINE_WITH_ERROR_MESSAGE_HINTING_AT_2_7_CODE__LEADING_ZEROS.matcher(line);
                                if (!matcher.matches()) {
                                    matcher = LINE_WITH_ERROR_MESSAGE_HINTING_AT_2_7_CODE__FUNC_PARAMS.matcher(line);
                                    if (!matcher.matches()) {
                                        matcher = null;
                                    }
                                }
                            }
                        }
                    }
                }
                // Only a matched pattern reaches here, so group 1 is the quoted file name; the set
                // drops duplicates while keeping first-seen order.
                if (null != matcher) {
                    synchronized (filesWithHintsFor2_7Code) {
                        filesWithHintsFor2_7Code.add(matcher.group(1));
                    }
                }
            };
            // stdout and stderr feed the same consumer, so exception counts and hints come from
            // either stream.
            SystemUtils.logAsynchronouslyAndCloseStream(inputStream, "stdout of Python AST generation thread", lineConsumer);
            SystemUtils.logAsynchronouslyAndCloseStream(errorStream, "stderr of Python AST generation thread", lineConsumer);
            var exitCode = proc.waitFor();
            // A nonzero exit discards the counted exceptions and returns -1.
            if (0 != exitCode) {
                log.warn("Parsing Python resulted in exit code {}", exitCode);
                return -1;
            }
        } catch (IOException | InterruptedException ex) {
            // Launch failures and interruption both end the run with -1.
            log.warn("Unable to parse Python files", ex);
            return -1;
        }
        // The hint report only logs; it does not change the returned count.
        if (!filesWithHintsFor2_7Code.isEmpty()) {
            log.warn("PROBABLY 2.7 CODE: Had log lines containing hints that we are dealing with 2.7 code for {} files: {}",
                filesWithHintsFor2_7Code.size(), filesWithHintsFor2_7Code);
        }
        return numExceptions[0];
    }

    private static String mkPythonParserExeOrNull() {
        // The development-layout lookup is tried first; only if it yields nothing is the
        // environment variable consulted.
        String candidate = mkPythonParserExeOrNull_dvl();
        return null != candidate ? candidate : mkPythonParserExeOrNull_prod();
    }

    private static String mkPythonParserExeOrNull_prod() {
        String candidate = System.getenv(EnvVarNames.MEND_SAST_PYTHON_PARSER_BINARY);
        // The variable must name an executable file; an unset variable or a non-executable path
        // logs a warning and yields null.
        if (null != candidate && Files.isExecutable(Path.of(candidate))) {
            return candidate;
        } else {
            log.warn("Unable to locate Python parser executable via environment variable {} - candidate was '{}'",
                EnvVarNames.MEND_SAST_PYTHON_PARSER_BINARY, candidate);
            return null;
        }
    }

    private static String mkPythonParserExeOrNull_dvl() {
        // A null from the helper means no development-layout candidate, so the caller falls back
        // to the environment variable.
        String lastDirAndExe = SystemUtils.mkLastDirAndExeOrNull("python-ast");
        if (null == lastDirAndExe) {
            return null;
        } else {
            // The helper's result is appended to a fixed relative directory and searched for in
            // the current directory or its ancestors; if nothing is found, null triggers the same
            // fallback.
            var resolvedOrNull = FileUtil.resolveInSelfOrAncestorOrNull(
                Path.of("PythonDetection/sast-python-core/python/" + lastDirAndExe));
            return null == resolvedOrNull ? null : resolvedOrNull.toString();
        }
    }
}
