/*
 * Runs an external C/C++ parser over the regular, non-excluded files beneath a root directory and
 * maps each source file to its JSON AST file. mkJsonAsts writes a list file into a fresh temp
 * directory, and mkAstsViaCppParser runs the parser on that list while background threads drain
 * its output. Each resulting .json file is then read only for its filename, and the normalized
 * pair goes into the caller's map. The executable comes from an override, then a development
 * lookup, then an environment variable.
 */
package io.mend.analysis.cpp.core.treesitter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.mend.analysis.utils.Configuration;
import io.mend.core.util.DoNotObfuscate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CppAstCreator {

  /**
   * Binds only the top-level filename and ignores every other property, so the rest of the tree is
   * not mapped into objects just to learn the source path.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  @DoNotObfuscate
  private static class FileOnlyClass {
    public String filename;
  }

  /**
   * Returns -1 if the root is not a directory, listing fails, the parser cannot run or exits
   * non-zero, or no output directory appears. If no files are found it returns 0 without running
   * the parser. Entries are added to the caller's map, which is not cleared first.
   */
  public static int mkJsonAsts(
      Path rootPath,
      final Map<Path, Path> srcFileToAstFileAccu,
      final Path overridingCppAstExecutableOrNull,
      final Predicate<Path> exclusionPredicate) {

    log.info("Generating AST files for C/C++ files beneath {}", rootPath);
    if (!Files.isDirectory(rootPath)) {
      log.warn("Project root directory {} does not exist", rootPath);
      return -1;
    }

    final Path tmpDir = mkFreshTmpDir();
    final Path jsonAstsDir = tmpDir.resolve("jsons");
    final Path filesListFile = tmpDir.resolve("filesList.txt");

    // One-element array so the lambda can increment it, since a captured local must be effectively
    // final.
    long[] fileCount = new long[1];
    try (BufferedWriter textWriter = Files.newBufferedWriter(filesListFile)) {
      // The list file starts with the root directory, followed by one file path per line.
      textWriter.append(rootPath.toString() + "\n");
      io.mend.core.file.FileUtil.execForEachFileOrDirBeneathDirInAlphabeticalOrder(
          rootPath,
          file -> {
            // The traversal also visits directories, so only regular files not matched by the
            // exclusion predicate are counted and listed.
            if (!exclusionPredicate.test(file) && Files.isRegularFile(file)) {
                fileCount[0]++;
                try {
                    textWriter.write(file.toString() + "\n");
                } catch (Exception ex) {
                    // The write's checked exception cannot leave the lambda, so it is wrapped
                    // unchecked and lands in the catch below, which returns -1.
                    if(ex instanceof RuntimeException){
                        throw (RuntimeException)ex;
                    }
                    throw new RuntimeException(ex);
                }
            }
          });
    } catch (Exception ex) {
      log.warn("Caught exception while collecting source files to process", ex);
      return -1;
    }

    int numExceptions = 0;
    if (0 != fileCount[0]) {
      log.info("Counted {} source file(s)", fileCount[0]);

      numExceptions = mkAstsViaCppParser(filesListFile, jsonAstsDir, overridingCppAstExecutableOrNull);

      // The parser is expected to create the jsons directory, so its absence means no output
      // exists whatever count was returned.
      if (!Files.isDirectory(jsonAstsDir)) {
        log.warn(
            "Root directory for JSON ASTs does not exist after parsing, so unexpectedly, JSON generation failed");
        return -1;
      }

      // Progress is logged at most every 10 seconds: starting at time t, the next message needs
      // now >= t + 10000 ms.
      long[] lastMsgMillis = new long[] {System.currentTimeMillis()};
      int[] count = new int[1];
      try (Stream<Path> pathStream = io.mend.core.file.FileUtil.walk(jsonAstsDir)) {
        pathStream
            .filter(p -> p.getFileName().toString().endsWith(".json") && Files.isRegularFile(p))
            .forEachOrdered(
                astPath -> {
                  count[0]++;
                  long now = System.currentTimeMillis();
                  if (now >= lastMsgMillis[0] + 10_000) {
                    log.info("Getting file name from JSON {}", count[0]);
                    lastMsgMillis[0] = now;
                  }

                  // A JSON file that fails to read or lacks a filename is logged and skipped, and
                  // the loop carries on with the rest.
                  try {
                    Path srcPath =
                        Path.of(
                            CppParseDataForOneFile.OBJECT_MAPPER
                                .readValue(astPath.toFile(), FileOnlyClass.class)
                                .filename);
                    // Both paths go through normalizeQuietly, and a later AST naming the same
                    // source replaces the earlier entry.
                    srcFileToAstFileAccu.put(
                        io.mend.core.file.FileUtil.normalizeQuietly(srcPath),
                        io.mend.core.file.FileUtil.normalizeQuietly(astPath));
                  } catch (Exception ex) {
                    log.warn("Unable to determine original source file name for {}", astPath, ex);
                  }
                });
      } catch (Exception ex) {
        log.warn("Problem traversing JSON ASTs", ex);
      }

      // The reported total is the map size, so it includes any entries the caller had already put
      // in.
      log.info(
          "Generated altogether {} AST files for source files, had {} exceptions",
          srcFileToAstFileAccu.size(),
          numExceptions);
    }

    return numExceptions;
  }

  /**
   * Each call creates a new, uniquely named directory under the configured temp directory, so
   * separate runs do not share list or output files.
   */
  private static Path mkFreshTmpDir() {
    try {
      return Files.createTempDirectory(Configuration.getInstance().getTempDirAsPath(), "jsonAsts");
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  private static int mkAstsViaCppParser(
      final Path projectRootDirOrFilesList,
      final Path targetDirectory,
      final Path overridingCppParserExecutableOrNull) {

    // An explicit override is used without any executable check. Without one, discovery may give
    // null, and the method returns -1.
    String exeOrNull =
        null != overridingCppParserExecutableOrNull
            ? overridingCppParserExecutableOrNull.toString()
            : mkCppParserExeOrNull();
    if (null == exeOrNull) {
      return -1;
    }

    int[] numExceptions = new int[1];
    try {
      // Passing an argument array runs the executable directly, so paths containing spaces stay
      // single arguments.
      final Process proc = Runtime.getRuntime()
          .exec(new String[] {exeOrNull,
              projectRootDirOrFilesList.toString(),
              targetDirectory.toString()});

      final InputStream inputStream = proc.getInputStream();
      final InputStream errorStream = proc.getErrorStream();

      Consumer<String> lineConsumer = line -> {};
      // Both pipes are drained while waiting. Otherwise a parser that fills a pipe buffer could
      // block, and waitFor would never return.
      logAsynchronouslyAndCloseStream(inputStream, "stdout of Cpp AST generation thread", lineConsumer);
      logAsynchronouslyAndCloseStream(errorStream, "stderr of Cpp AST generation thread", lineConsumer);

      final int exitCode = proc.waitFor();
      if (0 != exitCode) {
        log.warn("Parsing Cpp resulted in exit code {}", exitCode);
        return -1;
      }
    } catch (IOException | InterruptedException ex) {
      log.warn("Unable to parse Cpp files", ex);
      return -1;
    }

    return numExceptions[0];
  }

  private static void logAsynchronouslyAndCloseStream(
      final InputStream inputStream,
      final String streamDescForLog,
      final Consumer<String> lineConsumer) {

    // Reads the stream on a throw-away thread, logging and forwarding each line.
    new Thread(
            () -> {
              // Closing the reader closes the process stream at end of stream or on a read
              // failure.
              try (BufferedReader br =
                  new BufferedReader(
                      new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                br.lines()
                    .forEach(
                        line -> {
                          log.info("{}: {}", streamDescForLog, line);
                          lineConsumer.accept(line);
                        });
              } catch (Exception ex) {
                log.warn("Problem while gobbling up stream {}", streamDescForLog, ex);
              }
            })
        .start();
  }

  /**
   * The development lookup goes first, and the environment variable is checked only when it yields
   * null.
   */
  private static String mkCppParserExeOrNull() {
    String candidate = mkCppParserExeOrNull_dvl();
    if (null == candidate) {
      candidate = mkCppParserExeOrNull_prod();
    }
    return candidate;
  }

  private static final String CPP_PARSER_EXE_ENV_VAR_NAME = "MEND_SAST_CPP_PARSER_BINARY";

  private static String mkCppParserExeOrNull_prod() {
    String candidate = System.getenv(CPP_PARSER_EXE_ENV_VAR_NAME);
    // An unset variable and a path that is not executable are rejected the same way.
    if (null != candidate && Files.isExecutable(Path.of(candidate))) {
      return candidate;
    }
    log.warn(
        "Unable to locate Cpp parser executable via environment variable {} - candidate was '{}'",
        CPP_PARSER_EXE_ENV_VAR_NAME,
        candidate);
    return null;
  }

  private static String mkCppParserExeOrNull_dvl() {
    String lastDirAndExe = io.mend.core.file.SystemUtils.mkLastDirAndExeOrNull("cpp-ast");
    if (null == lastDirAndExe) {
      return null;
    }

    // A null result here sends discovery on to the environment variable.
    Path resolvedOrNull =
        io.mend.core.file.FileUtil.resolveInSelfOrAncestorOrNull(
            Path.of("CppDetection/sast-cpp-core/cpp/" + lastDirAndExe));
    return null == resolvedOrNull ? null : resolvedOrNull.toString();
  }
}
