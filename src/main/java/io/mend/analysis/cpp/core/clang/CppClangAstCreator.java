/*
 * Parses C and C++ sources with an external clang executable and turns its concatenated JSON AST
 * dump into one JSON file (optionally gzipped) per source under a fresh temporary directory,
 * recording which AST file belongs to which source. The file-list overload splits the inputs into
 * C, C++ and header batches and runs one pool job per batch; each job writes a quoted file list,
 * launches clang with it as a response file, and reads stdout on its own thread. That thread pairs
 * the n-th line of the list with the n-th JSON object, stamps and optionally prunes the object,
 * and writes it to a path mirroring the source under the root. All jobs share the caller's result
 * map (guarded by synchronizing on it), an atomic exception counter and one stderr processor that
 * is interrupted only after the pool has drained.
 */
package io.mend.analysis.cpp.core.clang;

import com.fasterxml.jackson.databind.ObjectWriter;

import io.mend.analysis.utils.Configuration;
import io.mend.core.file.FileUtil;
import io.mend.core.file.SystemUtils;
import io.mend.core.util.Pair;
import io.mend.core.util.TinyMap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import lombok.extern.slf4j.Slf4j;

/**
 * Holds only static methods; the logger field comes from the Lombok annotation.
 */
@Slf4j
public class CppClangAstCreator {

    /**
     * Walks the whole tree under rootPath and hands every non-excluded regular file to the list
     * overload, which sorts them by extension, so any file that is neither C nor a compilation
     * unit ends up in a header batch.
     */
    public static int mkJsonAsts(Path rootPath, Map<Path, Path> srcFileToAstFileAccu,
            final Path overridingClangParserExecutableOrNull, Predicate<Path> exclusionPredicate,
            final CppClangIncludeProcessing cppIncludeProcessingOrNull,
            int numberOfThreads, int parseBatchSize, boolean gzipCppParseJsons,
            IRefedFileRegistration refedFileRegistrationOrNull, boolean removeUnusedAstNodes) {
        log.info("Generating AST files for C/C++ files beneath {}", rootPath);
        // Uses the same -1 error code as the list overload returns when no parser executable is
        // found.
        if (!Files.isDirectory(rootPath)) {
            log.warn("Project root directory {} does not exist", rootPath);
            return -1;
        }

        // Alphabetical collection order fixes which files share a batch, since batches are filled
        // in input order.
        final ArrayList<Path> allFiles = new ArrayList<>();
        collectFiles(rootPath, exclusionPredicate, allFiles);

        return mkJsonAsts(allFiles, rootPath, srcFileToAstFileAccu,
                overridingClangParserExecutableOrNull, cppIncludeProcessingOrNull,
                numberOfThreads, parseBatchSize, gzipCppParseJsons, refedFileRegistrationOrNull, removeUnusedAstNodes);
    }

    /**
     * Collects all regular files beneath <tt>rootPath</tt> that are not excluded,
     * in alphabetical order.
     */
    private static void collectFiles(Path rootPath, Predicate<Path> exclusionPredicate,
            List<Path> allMatchingFilesAccu) {
        try {
            // The predicate is tested before the regular-file check, and only regular files are
            // added, so directories never reach the list.
            FileUtil.execForEachFileOrDirBeneathDirInAlphabeticalOrder(rootPath, file -> {
                if (!exclusionPredicate.test(file)) {
                    if (Files.isRegularFile(file)) {
                        allMatchingFilesAccu.add(file);
                    }
                }
            });
        } catch (Exception ex) {
            // The exception is swallowed, so files collected before the failure are still parsed
            // and the caller gets no error code for it.
            log.error("Caught exception while collecting source files to process", ex);
        }
    }

    /**
     * Creates JSONs of the AST for all files passed as directory or file, including headers.
     * <p>
     * Implementation: The files are split into batches of C files, Cpp files and
     * headers of at most <tt>parseBatchSize</tt> files each, and every batch is
     * parsed by a single parser invocation.
     *
     * @return negative error code or number of exceptions encountered while
     *      parsing
     */
    public static int mkJsonAsts(final List<Path> filesToBeParsed, final Path rootPath,
            Map<Path, Path> srcFileToAstFileAccu, final Path overridingClangParserExecutableOrNull,
            final CppClangIncludeProcessing cppIncludeProcessingOrNull, int numberOfThreads,
            int parseBatchSize, boolean gzipCppParseJsons, IRefedFileRegistration refedFileRegistrationOrNull,
            boolean removeUnusedAstNodes) {
        // Returns before locating the parser or creating a temporary directory, so an empty input
        // has no side effects.
        if (filesToBeParsed.isEmpty()) {
            return 0;
        }
        log.info("Processing {} source file(s)", filesToBeParsed.size());

        // Each inner list is one batch of at most parseBatchSize files and becomes exactly one
        // clang invocation.
        final List<List<Path>> fileListsC = new ArrayList<>();
        final List<List<Path>> fileListsCpp = new ArrayList<>();
        final List<List<Path>> fileListsHeaders = new ArrayList<>();
        // Example: "a.c" goes to C; "b.cpp", "x.cc" and "Z.C" go to C++ because the ".c" test is
        // case-sensitive but isCompilationUnit lowercases; "h.h", "h.hpp" and "README" go to
        // headers.
        for (Path file : filesToBeParsed) {
            String filenameAsString = file.getFileName().toString();
            if (filenameAsString.endsWith(".c")) {
                // mkTgtList returns the last batch, starting a new one whenever the last is full.
                mkTgtList(fileListsC, parseBatchSize).add(file);
            } else if (isCompilationUnit(file)) {
                mkTgtList(fileListsCpp, parseBatchSize).add(file);
            } else {
                mkTgtList(fileListsHeaders, parseBatchSize).add(file);
            }
        }

        // An explicitly passed executable wins over the development and environment-variable
        // lookups.
        Path parserExe = null != overridingClangParserExecutableOrNull
                ? overridingClangParserExecutableOrNull
                : mkCppParserExeOrNull();
        // Without an executable nothing is parsed, the include processing below is not run, and
        // the accumulator stays untouched.
        if (null == parserExe) {
            return -1;
        }

        // A new directory per call keeps repeated runs apart; the "jsons" subdirectory is not
        // created here but by parseFiles, whose createDirectories also builds the missing parents.
        Path jsonsTmpDir = mkFreshTmpDir();
        Path jsonAstsDir = jsonsTmpDir.resolve("jsons");

        // Include processing runs once over all files on the calling thread, before any parse job
        // is submitted.
        if (null != cppIncludeProcessingOrNull) {
            cppIncludeProcessingOrNull.processAllFiles(filesToBeParsed);
        }

        // Atomic because every job adds its count from a pool thread.
        final AtomicInteger exceptionCount = new AtomicInteger(0);

        // Jobs are numbered 1..jobCount in submission order; the number names each job's list file
        // and output directory, so it must stay unique.
        int numJobs = 0;
        // Reader threads of several jobs register concurrently, so each put synchronizes on the
        // caller's map; the size read for the final log happens only after the pool has
        // terminated.
        final BiConsumer<Path, Path> srcFileToAstFileRegistration = (srcFile, astFile) -> {
            synchronized (srcFileToAstFileAccu) {
                srcFileToAstFileAccu.put(srcFile, astFile);
            }
        };

        // Example: 8 requested threads give a pool of 4.
        int numThreadsForClangParsing = mkNumberOfThreadsForClangParsing(numberOfThreads);
        final ExecutorService executor = Executors.newFixedThreadPool(numThreadsForClangParsing);
        // Computed up front only so each job can log its position as "n/total".
        final int jobCount = fileListsC.size() + fileListsCpp.size() + fileListsHeaders.size();
        // One stderr processor is shared by every clang process started below and is interrupted
        // only after all jobs have finished.
        CppErrorStreamProcessing cppErrorStreamLogger = new CppErrorStreamProcessing();

        for (List<Path> cFiles : fileListsC) {
            numJobs++;
            // A per-iteration copy is needed because the lambda can capture only effectively final
            // locals.
            int parseJobNum = numJobs;
            executor.execute(() -> {
                log.info(">> Parse job {}/{}", parseJobNum, jobCount);
                parseFiles("c", cFiles, jsonAstsDir, parseJobNum, exceptionCount,
                        srcFileToAstFileRegistration, refedFileRegistrationOrNull, parserExe,
                        cppIncludeProcessingOrNull, rootPath, filesToBeParsed,
                        gzipCppParseJsons, cppErrorStreamLogger, removeUnusedAstNodes);
                log.info("<< Parse job {}/{}", parseJobNum, jobCount);
            });
        }
        for (List<Path> cppFiles : fileListsCpp) {
            numJobs++;
            int parseJobNum = numJobs;
            executor.execute(() -> {
                log.info(">> Parse job {}/{}", parseJobNum, jobCount);
                parseFiles("c++", cppFiles, jsonAstsDir, parseJobNum, exceptionCount,
                        srcFileToAstFileRegistration, refedFileRegistrationOrNull, parserExe,
                        cppIncludeProcessingOrNull, rootPath, filesToBeParsed,
                        gzipCppParseJsons, cppErrorStreamLogger, removeUnusedAstNodes);
                log.info("<< Parse job {}/{}", parseJobNum, jobCount);
            });
        }
        for (List<Path> headerFiles : fileListsHeaders) {
            // Headers are parsed as C++ whenever at least one C++ compilation unit is in the
            // input, otherwise as C; e.g. {a.c, a.h} parses a.h as C, {a.c, b.cpp, a.h} as C++.
            String parserForHeaders = fileListsCpp.isEmpty() ? "c" : "c++";
            numJobs++;
            int parseJobNum = numJobs;
            executor.execute(() -> {
                log.info(">> Parse job {}/{}", parseJobNum, jobCount);
                parseFiles(parserForHeaders, headerFiles, jsonAstsDir, parseJobNum, exceptionCount,
                        srcFileToAstFileRegistration, refedFileRegistrationOrNull, parserExe,
                        cppIncludeProcessingOrNull, rootPath, filesToBeParsed,
                        gzipCppParseJsons, cppErrorStreamLogger, removeUnusedAstNodes);
                log.info("<< Parse job {}/{}", parseJobNum, jobCount);
            });
        }
        try {
            // shutdown lets queued jobs finish, and the wait has no practical timeout; on
            // interruption the method continues, so the returned count may not include every job.
            executor.shutdown();
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            log.warn("Unexpected interruption while parsing files", ex);
        }
        // Safe to stop stderr processing here because every clang process has already exited or
        // failed.
        cppErrorStreamLogger.interrupt();

        log.info("Generated altogether {} AST files for source files, had {} exceptions",
                srcFileToAstFileAccu.size(), exceptionCount.get());
        // Failures inside jobs are counted rather than turned into a negative code, so 0 means
        // every batch ran without an I/O or interruption exception.
        return exceptionCount.get();
    }

    /**
     * True when the extension after the last dot starts with "c" in any case, e.g. "x.c", "x.CPP",
     * "x.cxx" or "x.cs"; false for "x.h", "Makefile" (no dot) and "x." (empty extension).
     */
    public static boolean isCompilationUnit(Path file) {
        String filenameAsString = file.getFileName().toString();
        int lastDotPos = filenameAsString.lastIndexOf('.');
        if (-1 != lastDotPos) {
            String extension = filenameAsString.substring(1 + lastDotPos).toLowerCase();
            if (extension.startsWith("c")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return 50% of normal threads or at least 1
     */
    private static int mkNumberOfThreadsForClangParsing(int normalNumberOfThreads) {
        // Math.round on a float rounds half up: 8 gives 4, 3 gives 2, 1 gives 1 (round of 0.5),
        // and 0 or negative values fall back to 1.
        int result = Math.max(1, Math.round(0.5f * normalNumberOfThreads));
        log.info("Using {} threads for parsing", result);
        return result;
    }

    private static List<Path> mkTgtList(List<List<Path>> fileLists, int parseBatchSize) {
        // A new batch starts when there is none or the last one holds exactly parseBatchSize
        // files; with batch size 2, five files become [2, 2, 1], and a size of 0 or less never
        // matches, so all files share one batch.
        if (fileLists.isEmpty()
                || (parseBatchSize == fileLists.get(fileLists.size() - 1).size())) {
            fileLists.add(new ArrayList<>());
        }
        return fileLists.get(fileLists.size() - 1);
    }

    private static Path mkFreshTmpDir() {
        try {
            // The directory lives under the configured temp root with prefix "jsonAsts"; a failure
            // here is rethrown unchecked and aborts the whole mkJsonAsts call.
            return Files.createTempDirectory(Configuration.getInstance().getTempDirAsPath(), "jsonAsts");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static void parseFiles(String languageForClang, List<Path> inputFilesForBatch, Path jsonAstsDir,
            int parseJobNum, AtomicInteger exceptionCount,
            final BiConsumer<Path, Path> srcFileToAstFileRegistration,
            IRefedFileRegistration refedFileRegistrationOrNull, Path parserExe,
            CppClangIncludeProcessing cppIncludeProcessingOrNull,
            Path rootPath, List<Path> allFiles, boolean gzipCppParseJsons,
            CppErrorStreamProcessing cppErrorStreamLogger, boolean removeUnusedAstNodes) {
        // Language and job number in the names keep concurrently running jobs from sharing a list
        // file or output directory.
        final Path filesListFile = jsonAstsDir.resolve("files_" + languageForClang + "_" + parseJobNum);
        final Path jsonTargetDir = jsonAstsDir.resolve("json_" + parseJobNum);
        try {
            // Must run before the list file is written, because creating json_N also creates
            // jsonAstsDir where that list file lives.
            Files.createDirectories(jsonTargetDir);
        } catch (Exception ex) {
            log.warn("Unable to create json target directory {}", jsonTargetDir, ex);
            return;
        }

        final String logPrefix = "Parse job " + parseJobNum + ": ";

        ArrayList<Path> filteredFiles = new ArrayList<>();
        try (final BufferedWriter textWriter = Files.newBufferedWriter(filesListFile)) {
            for (Path file : inputFilesForBatch) {
                // Backslashes become forward slashes, and this normalized string is what
                // readStdoutAndSplit later reads back as the file name stored in the AST.
                String fileAsString = file.toString().replace('\\', '/');
                // Each name is wrapped in single quotes in the response file so spaces survive,
                // which cannot work for a name that itself holds a quote, so such files are left
                // out of the batch.
                if (fileAsString.contains("'")) {
                    log.warn("{}Skipping file name containing single quote: {}", logPrefix, fileAsString);
                    continue;
                }
                textWriter.write("'" + fileAsString + "'\n");
                filteredFiles.add(file);
            }
        } catch (Exception ex) {
            // A write failure is only logged; the job goes on with whatever files were added to
            // filteredFiles before it.
            log.warn("{}Problem writing source files list {}", logPrefix, filesListFile, ex);
        }
        // With nothing left to parse no process is started and the job adds no exceptions.
        if (filteredFiles.isEmpty()) {
            return;
        }

        // Extra flags are computed per batch from only the files that made it into the list.
        List<String> extraCommandLineArguments = null == cppIncludeProcessingOrNull
                ? List.of()
                : cppIncludeProcessingOrNull.mkExtraCommandLineFlagsBecauseOfIncludesAndIfdefs(
                filteredFiles, jsonAstsDir, parseJobNum);

        // The file count is passed so the reader can warn when the list and the JSON stream have
        // different lengths.
        final int numExceptions = mkAstsViaCppParser(
                filesListFile, filteredFiles.size(),
                languageForClang, jsonTargetDir, parserExe,
                srcFileToAstFileRegistration, refedFileRegistrationOrNull,
                extraCommandLineArguments, rootPath, gzipCppParseJsons, logPrefix,
                parseJobNum, cppErrorStreamLogger, removeUnusedAstNodes);
        exceptionCount.addAndGet(numExceptions);
    }

    private static int mkAstsViaCppParser(Path filesList, final int fileCount, String languageForClang,
            Path targetDirectory, Path exe,
            final BiConsumer<Path, Path> srcFileToAstFileRegistration,
            IRefedFileRegistration refedFileRegistrationOrNull, List<String> extraCommandLineArguments,
            final Path rootPath, boolean gzipCppParseJsons, final String logPrefix, int parseJobNum,
            CppErrorStreamProcessing cppErrorStreamLogger, boolean removeUnusedAstNodes) {
        // Clang diagnostics are requested only when they would actually be logged, at info or
        // debug level depending on configuration.
        boolean wantClangErrorOutput = Configuration.getInstance().isLogClangOutputOnInfoLevel()
                ? log.isInfoEnabled()
                : log.isDebugEnabled();

        try {
            ArrayList<String> cmdLine = new ArrayList<>();
            // -cc1 runs the clang frontend directly for the fixed x86_64 Linux target,
            // -fsyntax-only skips code generation, and -ast-dump-all=json writes the AST of each
            // input as JSON to stdout; the error limit is 0 (no limit) when diagnostics are wanted
            // and 1 otherwise.
            for (String arg : new String[]{exe.toString(), "-cc1", "-triple",
                    "x86_64-unknown-linux-gnu", "-fsyntax-only",
                    "-fms-extensions", "-fborland-extensions",
                    "-Wno-incompatible-library-redeclaration", "-Wno-shift-op-parentheses",
                    "-ast-dump-all=json", "-ferror-limit", wantClangErrorOutput ? "0" : "1",
                    "-verify-ignore-unexpected"}) {
                cmdLine.add(arg);
            }
            // Warnings are silenced with -w only when diagnostics would not be logged anyway.
            if (!wantClangErrorOutput) {
                cmdLine.add("-w");
            }
            cmdLine.add("-D_LIBCPP_HAS_MUSL_LIBC=1");
            cmdLine.add("-D_POSIX_SOURCE=1");
            cmdLine.add("-fcxx-exceptions");

            // Extra flags go before -x so the language choice still comes right before the
            // response file whose inputs it applies to.
            cmdLine.addAll(extraCommandLineArguments);

            cmdLine.add("-x");
            cmdLine.add(languageForClang);
            // The @ prefix makes clang read its input file names from the list written by
            // parseFiles.
            cmdLine.add("@" + filesList.toString());

            log.info("{}Generating {} ASTs with command line\n  {}", logPrefix, languageForClang.toUpperCase(),
                    String.join(" ", cmdLine));

            // Passing an argument array runs clang directly without a shell, so paths in the
            // command are not reinterpreted.
            final Process proc = Runtime.getRuntime().exec(cmdLine.toArray(new String[cmdLine.size()]));
            try (final InputStream inputStream = proc.getInputStream();
                    final InputStream errorStream = proc.getErrorStream()) {
                // Stderr lines are only logged by the shared processor; the line consumer does
                // nothing.
                logAsynchronouslyAndCloseStream(errorStream, logPrefix + "stderr of " + languageForClang.toUpperCase()
                        + " AST generation thread", line -> {}, cppErrorStreamLogger);
                // Stdout is consumed on its own thread while this thread waits in join, so the
                // parse results are written as clang produces them.
                final Thread threadWritingJsonsToSeparateFiles =
                        readJsonsStreamAsynchronouslyAndWriteToSeparateFiles(inputStream,
                                rootPath, filesList, fileCount, targetDirectory,
                                srcFileToAstFileRegistration, refedFileRegistrationOrNull, gzipCppParseJsons,
                                logPrefix, parseJobNum, removeUnusedAstNodes);
                threadWritingJsonsToSeparateFiles.join();
                // Output left unread by the reader thread is discarded so clang never blocks on a
                // full pipe.
                inputStream.transferTo(OutputStream.nullOutputStream());

                // waitFor is called only after stdout has been fully drained, so the process has
                // no unread output left to block on.
                int exitCode = proc.waitFor();
                // A non-zero exit is only logged; JSONs already written for this batch stay
                // registered and no exception is counted.
                if (0 != exitCode) {
                    log.warn("{}Parsing Cpp resulted in exit code {}", logPrefix, exitCode);
                    return 0;
                }
            }
            return 0;
        } catch (IOException | InterruptedException ex) {
            log.warn("{}Unable to parse Cpp files", logPrefix, ex);
            return 1;
        }
    }

    private static Thread readJsonsStreamAsynchronouslyAndWriteToSeparateFiles(
            final InputStream clangStdout, Path rootPath,
            final Path filesList, long fileCount, final Path targetDirectory,
            final BiConsumer<Path, Path> srcFileToAstFileRegistration,
            IRefedFileRegistration refedFileRegistrationOrNull, boolean gzipCppParseJsons, String logPrefix,
            int parseJobNum, boolean removeUnusedAstNodes) {
        // The per-job thread name makes log lines from concurrent readers distinguishable; every
        // Throwable from splitting is caught, so the thread always ends and the join in
        // mkAstsViaCppParser returns.
        final Thread result = new Thread(() -> {
            Thread.currentThread().setName("Read JSON for parse job " + parseJobNum);
            processClangStdout(clangStdout, targetDirectory, parseJobNum, logPrefix, rdr -> {
                try {
                    readStdoutAndSplit(rdr, rootPath, filesList, fileCount, targetDirectory,
                            srcFileToAstFileRegistration, refedFileRegistrationOrNull, gzipCppParseJsons,
                            logPrefix, removeUnusedAstNodes);
                } catch (Throwable ex) {
                    log.warn("{}Caught exception splitting JSONs stream into single files", logPrefix, ex);
                }
            });
        });
        result.start();
        return result;
    }

    private static void processClangStdout(InputStream clangStdout, Path targetDirectory, int parseJobNum,
            String logPrefix, Consumer<Reader> stdoutProcessing) {
        // Clang's stdout is decoded as UTF-8 before it reaches the JSON parser.
        stdoutProcessing.accept(new InputStreamReader(clangStdout, StandardCharsets.UTF_8));
    }

    private static void readStdoutAndSplit(final Reader clangStdoutRdr, Path rootPath,
            Path filesList, long fileCount, final Path targetDirectory,
            final BiConsumer<Path, Path> srcFileToAstFileRegistration,
            IRefedFileRegistration refedFileRegistrationOrNull, boolean gzipCppParseJsons, String logPrefix,
            boolean removeUnusedAstNodes) throws Exception {
        // The list file is read back so each JSON object can be matched to its source by position:
        // line n belongs to object n.
        try (final BufferedReader brFiles = Files.newBufferedReader(filesList)) {
            // JsonParser reads successive top-level objects from the shared reader, one per call.
            final JsonParser jsonParser = new JsonParser(clangStdoutRdr);
            ObjectWriter jsonWriter = CppClangParseDataForOneFile.OBJECT_MAPPER.writer();
            String nxtFile;
            String nxtFilePerhapsWithQuotesOrNull_;
            Map<String, Object> nxtObject;
            Path jsonTargetFile;
            int jsonsProcessed = 0; // just for logging purposes
            long lastLogMillis = System.currentTimeMillis(); // just for logging purposes
            while (true) {
                nxtFilePerhapsWithQuotesOrNull_ = brFiles.readLine();
                // End of the list ends the loop; a count mismatch is only a warning, e.g. when
                // writing the list had failed partway.
                if (null == nxtFilePerhapsWithQuotesOrNull_) {
                    if (jsonsProcessed != fileCount) {
                        log.warn("{}Reached end of file list after {} lines, instead of the expected {}",
                                logPrefix, jsonsProcessed, fileCount);
                    }
                    break;
                }
                // Strips the surrounding quotes written by parseFiles, e.g. "'/src/a.c'" becomes
                // "/src/a.c"; a line of two characters or fewer is kept as is.
                nxtFile = nxtFilePerhapsWithQuotesOrNull_.length() > 2 && nxtFilePerhapsWithQuotesOrNull_.startsWith("'")
                        && nxtFilePerhapsWithQuotesOrNull_.endsWith("'")
                            ? nxtFilePerhapsWithQuotesOrNull_.substring(1, nxtFilePerhapsWithQuotesOrNull_.length() - 1)
                            : nxtFilePerhapsWithQuotesOrNull_;

                // just for logging purposes
                jsonsProcessed++;
                long now = System.currentTimeMillis();
                // Progress is logged at most once every 10 seconds per job.
                if (now >= (lastLogMillis + 10_000)) {
                    lastLogMillis = now;
                    log.info("{}Storing parse result #{} of {}", logPrefix, jsonsProcessed, fileCount);
                }
                // end of logging purposes
                nxtObject = jsonParser.readNextObjectOrNull(logPrefix);
                if (null == nxtObject) {
                    log.warn("{}While trying to read JSON #{} of expected {}, end of JSONs stream reached",
                            logPrefix, jsonsProcessed, fileCount);
                    break;
                }
                // The object is stamped and pruned in place before serialization, so the written
                // file holds the reduced tree.
                processObject(nxtObject, nxtFile, refedFileRegistrationOrNull, removeUnusedAstNodes);
                // A null target means the file could not be placed under the root; its object is
                // dropped and nothing is registered.
                jsonTargetFile = mkJsonTgtFileOrNull(
                        Path.of(nxtFile), rootPath, targetDirectory, gzipCppParseJsons);
                if (null == jsonTargetFile) {
                    continue;
                }
                // Closing the stream also finishes the gzip trailer when compression is on, so the
                // file is complete once this block exits normally.
                try (final OutputStream os = mkOutputStream(jsonTargetFile, gzipCppParseJsons)) {
                    jsonWriter.writeValue(os, nxtObject);
                    // Registration happens only after writeValue succeeded, and both paths are
                    // normalized so callers can look sources up by their normalized path.
                    srcFileToAstFileRegistration.accept(
                            FileUtil.normalizeQuietly(Path.of(nxtFile)),
                            FileUtil.normalizeQuietly(jsonTargetFile));
                } catch (Exception ex) {
                    log.warn("{}Problem writing JSON for parsed file {}", logPrefix, nxtFile, ex);
                }
            }
            log.info("{}Stored all {} parse results", logPrefix, fileCount);
        }
    }

    /**
     * Stores the listed source name under "filename", which removeExtraneousContent then compares
     * with each node's loc file to decide which nodes belong to this source.
     */
    private static void processObject(Map<String, Object> jsonObject, String nxtFile,
            IRefedFileRegistration refedFileRegistrationOrNull, boolean removeUnusedAstNodes) {
        // record the name of the parsed source file in the AST
        jsonObject.put("filename", nxtFile);

        // remove extraneous content that is not needed for our purposes
        removeExtraneousContent(jsonObject, nxtFile, refedFileRegistrationOrNull, removeUnusedAstNodes);
    }

    /**
     * Works in up to four phases over the clang JSON tree: tag id nodes lacking a loc file with
     * the last file seen, walk the "inner" tree to find the file's own nodes and their references,
     * optionally remove nodes not reachable from them, and finally report each loc file with its
     * includer to the registration.
     */
    private static void removeExtraneousContent(final Map<String, Object> jsonObject, final String cppFileName,
            IRefedFileRegistration refedFileRegistrationOrNull, boolean removeUnusedAstNodes) {
        // Pruning graph: id to ids it mentions, id to type names in its qualTypes, defined type
        // name to defining ids, plus every visited node with its parent, ancestors and child
        // index.
        final Map<Long, Set<Long>> usingIdToUsedIds = new HashMap<>();
        final List<NodeParentAndIndex> encounteredNodes = new ArrayList<>();
        final Set<Long> toBeKeptBecauseOfThemselvesIds = new HashSet<>();
        final Map<String, Set<Long>> definedTypeNameToIds = new HashMap<>();
        final Map<Long, Set<String>> refingIdToRefedTypeNames = new HashMap<>();

        // first pass, ensure all ids are mapped to file names
        // We assume all nodes looking like { 'id' : '..', 'loc' ... } are
        // really located in the same 'file' value as the following elements,
        // as long as they're not nested
        // inside elements with distinct 'file's. This means we need to be able
        // to look at a DFS traversal.
        dfsTraversal(jsonObject, new BiConsumer<String, Object>() {

            // Carries the file of the most recent loc, spellingLoc or expansionLoc map forward in
            // document order across the whole traversal.
            private String lastSeenFileOrNull;
            private final List<String> LOC_KEYS = List.of("loc", "spellingLoc", "expansionLoc");

            @Override
            public void accept(String keyOrNull, Object o) {
                // A node with a string id but no loc.file gets the last seen file, creating an
                // empty loc map when the node has none; this happens before the node's own loc map
                // is visited, so that map then updates the carried file.
                if (o instanceof Map map) {
                    // have to decorate with file?
                    if ((null != lastSeenFileOrNull) && map.get("id") instanceof String) {
                        Object thisLocFile = getValueOrNull(
                                map, List.of("loc", "file"));
                        if (null == thisLocFile) {
                            Object loc = map.get("loc");
                            if (null == loc) {
                                loc = new TinyMap<String, Object>();
                                map.put("loc", loc);
                            }
                            // A loc value that is not a map is left unchanged.
                            if (loc instanceof Map locMap) {
                                locMap.put("file", lastSeenFileOrNull);
                            }
                        }
                    }
                    if (null != keyOrNull) {
                        // Only maps reached under one of these keys update the carried file, so a
                        // "file" key anywhere else is ignored.
                        if (LOC_KEYS.contains(keyOrNull)) {
                            Object file_ = map.get("file");
                            if (file_ instanceof String file) {
                                lastSeenFileOrNull = file;
                            }
                        }
                    }
                }
            }
        });

        // iterative DFS over the 'inner' children
        String curFileOrEmpty = "";

        // curFileOrEmpty is shared across pops, so a node whose loc has no file inherits the file
        // of the node popped before it in depth-first order.
        final ArrayDeque<NodeParentAndIndex> workList = new ArrayDeque<>();

        // The root has no parent and no ancestors; its index 0 is never used because nodes without
        // a parent are never removed.
        workList.add(new NodeParentAndIndex(jsonObject, null, Set.of(), 0));
        while (true) {
            // pollLast makes the deque a stack, and children are pushed last-to-first, so they are
            // popped in their JSON order.
            NodeParentAndIndex curWorkListElem = workList.pollLast();
            if (null == curWorkListElem) {
                break;
            }

            final Map<String, Object> cur = curWorkListElem.node;
            encounteredNodes.add(curWorkListElem);
            {
                Object locNode_ = cur.get("loc");
                if (locNode_ instanceof Map locNode) {
                    Object fileNode = locNode.get("file");
                    if (fileNode instanceof String fileString) {
                        curFileOrEmpty = fileString;
                    }
                }
            }

            // the bookkeeping below and the descent into children are only needed for pruning
            if (!removeUnusedAstNodes) {
                // With pruning off this skips the empty loc/range cleanup and the pushing of
                // children too, so only the root is visited and the tree stays as it is.
                continue;
            }

            // Nodes without an id take part in neither the graph nor removal, but their children
            // are still walked.
            Long curIdOrNull = CppClangAstUtil.mkIdOrNull(cur);
            if (null != curIdOrNull) {
                Long curId = curIdOrNull;
                // if this is part of the current file, then we keep it
                if (curFileOrEmpty.equals(cppFileName)) {
                    toBeKeptBecauseOfThemselvesIds.add(curId);
                }

                // register ids and qualified types that i refer to...
                Set<Long> usedIdsAccu = usingIdToUsedIds.computeIfAbsent(curId, x -> new HashSet<>());
                Set<String> refedQualTypesAccu = new HashSet<>();
                registerUsedIdsAndQualTypes(cur, usedIdsAccu, refedQualTypesAccu);
                for (String refedQualType : refedQualTypesAccu) {
                    refingIdToRefedTypeNames.computeIfAbsent(curId, x -> new HashSet<>()).add(refedQualType);
                }

                // I might also define a new struct/class/typedef/enum
                String definedTypeNamePattern = mkDefinedTypeNameOrNull(cur);
                if (null != definedTypeNamePattern) {
                    definedTypeNameToIds.computeIfAbsent(definedTypeNamePattern,
                            x -> new HashSet<>()).add(curId);
                }
            }

            {
                // drop an empty loc node
                Object locNode_ = cur.get("loc");
                // An empty loc map is removed.
                if (locNode_ instanceof Map locNode) {
                    if (locNode.isEmpty()) {
                        cur.remove("loc");
                    }
                }
                // and a range node with two empty begin + end elems
                {
                    Object rangeNode_ = cur.get("range");
                    if (rangeNode_ instanceof Map rangeNode) {
                        // A range is removed only if it has exactly two entries, begin and end,
                        // both empty maps.
                        if (rangeNode.size() == 2) {
                            Object beginNode_ = rangeNode.get("begin");
                            Object endNode_ = rangeNode.get("end");
                            if ((beginNode_ instanceof Map beginNode)
                                    && (beginNode.isEmpty())
                                    && (endNode_ instanceof Map endNode)
                                    && (endNode.isEmpty())) {
                                cur.remove("range");
                            }
                        }
                    }
                }
            }

            Object inner = cur.get("inner");
            if (inner instanceof List arrayNode) {
                // Iterating backwards pushes the last child first so the first child is popped
                // next, and each entry records its own index in the parent's "inner" list for
                // later removal.
                for (int i = arrayNode.size() - 1; i >= 0; i--) {
                    Object arrayElem = arrayNode.get(i);
                    if (arrayElem instanceof Map<?, ?>) {
                        Map<String, Object> arrayElemObject = (Map<String, Object>) arrayElem;
                        // Each child gets its own copy of the ancestor set, so siblings and deeper
                        // levels never share one mutable set.
                        Set<Long> parentIds = new HashSet<>(curWorkListElem.ancestorIds);
                        if (null != curIdOrNull) {
                            parentIds.add(curIdOrNull);
                        }
                        workList.add(new NodeParentAndIndex(arrayElemObject, cur, parentIds, i));
                    }
                }
            }
        }

        // second pass: transitive closure of used ids
        if (removeUnusedAstNodes) {
            // Example: node 1 belongs to the file and mentions id 2; node 2 has qualType "struct
            // foo *", yielding names struct and foo; a RecordDecl named foo with id 3 is then
            // reached, giving {1, 2, 3}.
            HashSet<Long> reachedIds = new HashSet<>();
            ArrayList<Long> workList1 = new ArrayList<>(toBeKeptBecauseOfThemselvesIds);
            while (!workList1.isEmpty()) {
                Long curId = workList1.remove(workList1.size() - 1);
                // add returns false for ids already reached, so cycles in the reference graph end
                // the loop.
                if (reachedIds.add(curId)) {
                    workList1.addAll(usingIdToUsedIds.getOrDefault(curId, Set.of()));
                    refingIdToRefedTypeNames.getOrDefault(curId, Set.of()).forEach(typeName -> {
                        workList1.addAll(definedTypeNameToIds.getOrDefault(typeName, Set.of()));
                    });
                }
            }

            // sort by descending child index, so that removing children by index
            // keeps the indices of the remaining siblings valid
            Collections.sort(encounteredNodes, (n1, n2) -> {
                return Integer.compare(n2.idxOfElemInChildrenOfParent, n1.idxOfElemInChildrenOfParent);
            });

            // keep all ancestors of every reached node that is not a builtin type
            for (NodeParentAndIndex encounteredNode : encounteredNodes) {
                Map<String, Object> parent = encounteredNode.parent;
                if (null != parent) {
                    Long id = CppClangAstUtil.mkIdOrNull(encounteredNode.node);
                    if (null != id) {
                        if (reachedIds.contains(id)) {
                            Object kindValue = encounteredNode.node.get("kind");
                            if ((!Objects.equals(kindValue, "BuiltinType"))) {
                                reachedIds.addAll(encounteredNode.ancestorIds);
                            }
                        }
                    }
                }
            }

            // keep whole subtrees under a type definition
            // (like struct foo { ... })
            for (NodeParentAndIndex encounteredNode : encounteredNodes) {
                Map<String, Object> node = encounteredNode.node;
                Long idOrNull = CppClangAstUtil.mkIdOrNull(node);
                if (null != idOrNull) {
                    if (reachedIds.contains(idOrNull)) {
                        String definedTypeNameOrNull = mkDefinedTypeNameOrNull(encounteredNode.node);
                        if (null != definedTypeNameOrNull) {
                            addAllIdsBeneath(node, reachedIds);
                        }
                    }
                }
            }

            // purge all the other nodes
            for (NodeParentAndIndex encounteredNode : encounteredNodes) {
                Map<String, Object> parent = encounteredNode.parent;
                if (null != parent) {
                    Long id = CppClangAstUtil.mkIdOrNull(encounteredNode.node);
                    if (null != id) {
                        if (!reachedIds.contains(id)) {
                            Object children_ = parent.get("inner");
                            if (children_ instanceof List children) {
                                children.remove(encounteredNode.idxOfElemInChildrenOfParent);
                            }
                        }
                    }
                }
            }
        }

        // Runs whether or not pruning is on, and after it, so only files of surviving nodes are
        // reported; the parsed source itself is reported first with no includer.
        if (null != refedFileRegistrationOrNull) {
            refedFileRegistrationOrNull.fileSeen(cppFileName, null);

            ArrayDeque<Map<String, Object>> workList1 = new ArrayDeque<>();
            workList1.add(jsonObject);

            while (true) {
                Map<String, Object> cur = workList1.pollLast();
                if (null == cur) {
                    break;
                }

                Object locNode_ = cur.get("loc");

                if (locNode_ instanceof Map locNode) {
                    Object fileNode_ = locNode.get("file");
                    if (fileNode_ instanceof String fileNode) {
                        // The includer stays null when the loc has no includedFrom map or that map
                        // has no string file.
                        String includedFromOrNull = null;
                        Object includedFromNode_ = locNode.get("includedFrom");
                        if (includedFromNode_ instanceof Map includedFromMap) {
                            Object includedFromFileNode_ = includedFromMap.get("file");
                            if (includedFromFileNode_ instanceof String includedFromFileString) {
                                includedFromOrNull = includedFromFileString;
                            }
                        }

                        // Only a node's top-level loc is read here; files that appear only inside
                        // range entries are not reported.
                        refedFileRegistrationOrNull.fileSeen(fileNode, includedFromOrNull);
                    }
                }

                Object inner = cur.get("inner");
                if (inner instanceof List arrayNode) {
                    for (int i = arrayNode.size() - 1; i >= 0; i--) {
                        Object arrayElem = arrayNode.get(i);
                        if (arrayElem instanceof Map<?, ?>) {
                            Map<String, Object> arrayElemObject = (Map<String, Object>) arrayElem;
                            workList1.add(arrayElemObject);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds ids of all elements beneath <tt>node</tt> into <tt>accu</tt>.
     * <p>
     * Implementation: This does an "inner array DFS" fetching all ids it encounters there.
     */
    private static void addAllIdsBeneath(Map<String, Object> node, HashSet<Long> accu) {
        // Descends only into children that carry an id, so children without an id and their
        // subtrees add nothing; the starting node's own id is not added.
        final ArrayList<Map<String, Object>> workList = new ArrayList<>();
        workList.add(node);
        while (!workList.isEmpty()) {
            Map<String, Object> cur = workList.remove(workList.size() - 1);
            Object inner_ = cur.get("inner");
            if (inner_ instanceof List inner) {
                for (Object child_ : inner) {
                    if (child_ instanceof Map child) {
                        Long idOrNull = CppClangAstUtil.mkIdOrNull(child);
                        if (null != idOrNull) {
                            accu.add(idOrNull);
                            workList.add(child);
                        }
                    }
                }
            }
        }
    }

    /**
     * ancestorIds holds the ids of id-bearing ancestors only, and parent is null only for the
     * root.
     */
    private record NodeParentAndIndex(Map<String, Object> node,
            Map<String, Object> parent, Set<Long> ancestorIds,
            int idxOfElemInChildrenOfParent) {
    }

    /**
     * Traverses over a DOM structure diving into the arrays and maps
     * encountered.
     * <p>
     * Implementation: This does a DFS over the entire structure so that nodes are
     * seen in the order that they appear in the JSON.
     */
    private static void dfsTraversal(Map<String, Object> rootObj, BiConsumer<String, Object> dfsConsumer) {
        // Every value is visited, scalars included, with its map key or null for the root and list
        // elements; children are pushed in reverse so they come off the stack in their
        // map-iteration or list order.
        final ArrayDeque<Pair<String, Object>> workList = new ArrayDeque<>();

        workList.add(Pair.of(null, rootObj));
        while (true) {
            Pair<String, Object> curWorkListElem = workList.pollLast();
            if (null == curWorkListElem) {
                break;
            }

            // The consumer runs before the entries are copied, so a loc map it adds to this node
            // is then traversed as well.
            dfsConsumer.accept(curWorkListElem.first, curWorkListElem.second);

            if (curWorkListElem.second instanceof Map) {
                Map map = (Map) curWorkListElem.second;
                List<Map.Entry<String, Object>> entries = new ArrayList<>(map.entrySet());
                for (int i = entries.size() - 1; i >= 0; i--) {
                    Map.Entry<String, Object> entry = entries.get(i);
                    workList.add(Pair.of(entry.getKey(), entry.getValue()));
                }
            } else if (curWorkListElem.second instanceof List) {
                List list = (List) curWorkListElem.second;
                for (int i = list.size() - 1; i >= 0; i--) {
                    workList.add(Pair.of(null, list.get(i)));
                }
            }
        }
    }
    /**
     * Follows the keys in turn and returns null as soon as an intermediate value is not a map or a
     * key is missing, e.g. ["loc", "file"] on a node without loc.
     */
    private static Object getValueOrNull(Map<String, Object> elem, List<String> candidatePath) {
        Object cur = elem;
        for (String pathElem : candidatePath) {
            if (cur instanceof Map) {
                Map<String, Object> curMap = (Map<String, Object>) cur;
                cur = curMap.get(pathElem);
            } else {
                return null;
            }
        }
        return cur;
    }

    /**
     * Only these four kinds count as type definitions, and only when they carry a string name, so
     * a nameless record or enum returns null.
     */
    private static String mkDefinedTypeNameOrNull(Map<String, Object> cur) {
        String kindOrNull = mkKindOrNull(cur);
        if (null != kindOrNull) {
            switch (kindOrNull) {
                case "RecordDecl", "CXXRecordDecl", "TypedefDecl", "EnumDecl" -> {
                    Object name_ = cur.get("name");
                    if (name_ instanceof String name) {
                        return name;
                    }
                }
                default -> {
                }
            }
        }
        return null;
    }

    private static String mkKindOrNull(Map<String, Object> node) {
        Object kindNode_ = node.get("kind");
        if (kindNode_ instanceof String kindTxt) {
            return kindTxt;
        }
        return null;
    }

    /**
     * Collects from the start node and all nested maps and lists except values under "inner" keys,
     * so referenced ids and type names of the node's own attributes are gathered, not those of its
     * children.
     */
    private static void registerUsedIdsAndQualTypes(
            Map<String, Object> startNode, Set<Long> usedIdsAccu, Set<String> refedQualTypesAccu) {
        final ArrayDeque<Object> workList = new ArrayDeque<>();
        workList.add(startNode);
        Object cur_;
        List cur;
        while (true) {
            cur_ = workList.pollLast();
            if (null == cur_) {
                break;
            } else if (cur_ instanceof List) {
                cur = (List) cur_;
                int sz = cur.size();
                for (int i = sz - 1; i >= 0; i--) {
                    Object elem = cur.get(i);
                    if ((elem instanceof Map) || (elem instanceof List)) {
                        workList.add(elem);
                    }
                }
                continue;
            }
            if (!(cur_ instanceof Map)) {
                continue;
            }
            Map<String, Object> cur1 = (Map<String, Object>) cur_;
            for (Map.Entry<String, Object> e : cur1.entrySet()) {
                String fieldName = e.getKey();
                if (fieldName.equals("inner")) {
                    continue;
                }
                Object value_ = e.getValue();
                if ((value_ instanceof Map) || (value_ instanceof List)) {
                    workList.add(value_);
                }
                if (value_ instanceof String) {
                    String value = (String) value_;
                    // A string counts as an id reference when it starts with "0x" and its key ends
                    // in "id" in any case, e.g. "id": "0x1a" parses the hex digits "1a" to 26; the
                    // node's own id field is therefore included as well.
                    if (value.startsWith("0x") && (fieldName.toLowerCase().endsWith("id"))) {
                        long longValue = CppClangAstUtil.parseHexLong(value.substring(2));
                        usedIdsAccu.add(longValue);
                    }
                    // Any key containing "qualType" is scanned, and the string is split into
                    // identifier-like words, e.g. "const struct foo *" yields const, struct and
                    // foo; a word only matters if some node defines a type of exactly that name.
                    if (e.getKey().contains("qualType")) {
                        // this is a rough scan through the string and collecting all sequences
                        // starting with something looking like a Java identifier start and followed
                        // by something looking like an identifier part
                        final int len = value.length();
                        int start = -1;
                        for (int i = 0; i < len; i++) {
                            char ch = value.charAt(i);
                            if (-1 == start) {
                                if (Character.isJavaIdentifierStart(ch)) {
                                    start = i;
                                }
                            } else {
                                if (!Character.isJavaIdentifierPart(ch)) {
                                    refedQualTypesAccu.add(value.substring(start, i));
                                    start = -1;
                                }
                            }
                        }
                        // Adds an identifier that runs up to the end of the string, e.g. the
                        // trailing "foo" in "struct foo".
                        if (-1 != start) {
                            refedQualTypesAccu.add(value.substring(start));
                        }
                    }
                }
            }
        }
    }

    /**
     * Gzip wraps the buffered file stream, so closing the returned stream closes both layers.
     */
    private static OutputStream mkOutputStream(Path jsonTargetFile, boolean gzipCppParseJsons) throws Exception {
        OutputStream os = new BufferedOutputStream(new FileOutputStream(jsonTargetFile.toFile()));
        if (gzipCppParseJsons) {
            os = new GZIPOutputStream(os);
        }
        return os;
    }

    /**
     * Mirrors the source's path relative to rootPath under targetDirectory: with root /p, source
     * /p/a/b.c and target /t/json_3 the result is /t/json_3/a/b.c.json, or b.c.json.gz when gzip
     * is on.
     */
    private static Path mkJsonTgtFileOrNull(
            Path srcFile, Path rootPath, final Path targetDirectory, boolean gzipOutputStream) {
        Path relative = rootPath.relativize(srcFile);
        if (relative.isAbsolute()) {
            log.warn("Unable to relativize {} with root path {}", srcFile, rootPath);
            return null;
        }
        Path result = targetDirectory.resolve(relative);
        try {
            // The parent directory is the same with or without the added suffix, so creating it
            // here covers the final file name.
            Files.createDirectories(result.getParent());
        } catch (Exception ex) {
            log.warn("Unable to create parent directory of {}", result);
            return null;
        }
        return Path.of(result.toString() + ".json" + (gzipOutputStream ? ".gz" : ""));
    }

    private static void logAsynchronouslyAndCloseStream(
            final InputStream inputStream, final String streamDescForLog, Consumer<String> lineConsumer,
            CppErrorStreamProcessing cppErrorStreamProcessing) {
        // The shared processor drives this callback object; init must run before
        // processAvailableInput, because it creates the reader.
        cppErrorStreamProcessing.register(inputStream, new ICppOneErrorStreamProcessor() {
            private BufferedReader bufferedReader;

            @Override
            public String getName() {
                return streamDescForLog;
            }

            @Override
            public void init() {
                this.bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            }

            @Override
            public boolean processAvailableInput() {
                // At most 100 lines are handled per call; false means input is not ready or the
                // limit was reached, true means end of stream or a read error.
                for (int i = 0; i < 100; i++) {
                    try {
                        // ready is checked first so readLine is only called when data is
                        // available.
                        if (!bufferedReader.ready()) {
                            return false;
                        }
                    } catch (Exception ex) {
                        log.warn("Problem checking if data is available on the input stream {}", streamDescForLog, ex);
                        return true;
                    }
                    String line;
                    try {
                        line = bufferedReader.readLine();
                        if (null == line) {
                            return true;
                        }
                    } catch (Exception ex) {
                        log.warn("Problem reading line from input stream {}", streamDescForLog, ex);
                        return true;
                    }
                    // The configuration is read for each line to choose between info and debug
                    // level.
                    if (Configuration.getInstance().isLogClangOutputOnInfoLevel()) {
                        log.info("{}: {}", streamDescForLog, line);
                    } else {
                        log.debug("{}: {}", streamDescForLog, line);
                    }
                    lineConsumer.accept(line);
                }
                return false;
            }
        });
    }

    /**
     * The development lookup runs first; the environment-variable lookup is used only when it
     * finds nothing.
     */
    private static Path mkCppParserExeOrNull() {
        Path candidate = mkCppParserExeOrNull_dvl();
        if (null == candidate) {
            candidate = mkCppParserExeOrNull_prod();
        }
        return candidate;
    }

    private static Path mkCppParserExeOrNull_prod() {
        // The environment variable must name an executable file; otherwise a warning with the
        // value found is logged and null returned.
        String candidate = System.getenv("MEND_SAST_CPP_PARSER_BINARY");
        if ((null != candidate) && Files.isExecutable(Path.of(candidate))) {
            return Path.of(candidate);
        }
        log.warn("Unable to locate Cpp parser executable via environment variable {}"
                + " - candidate was '{}'", "MEND_SAST_CPP_PARSER_BINARY", candidate);
        return null;
    }

    private static Path mkCppParserExeOrNull_dvl() {
        // When the helper gives no directory-and-executable string, the development lookup returns
        // null right away.
        final String lastDirAndExe = SystemUtils.mkLastDirAndExeOrNull("clang-17");
        if (null == lastDirAndExe) {
            return null;
        }
        // The fixed relative path is resolved against the current directory or one of its
        // ancestors.
        Path resolvedOrNull = FileUtil.resolveInSelfOrAncestorOrNull(
                Path.of("CppDetection/sast-cpp-core/cpp-clang/" + lastDirAndExe));
        return null == resolvedOrNull ? null : resolvedOrNull;
    }
}
