/*
 * Turns C and C++ source files into JSON ASTs by running an external clang parser once per file
 * and saving what it prints to standard output. The entry point collects files under a root,
 * optionally lets include processing inspect them, and splits them into C, C++ and header jobs.
 * Each job runs on a thread pool: it starts clang, sends clang's stderr to a shared log processor,
 * reads stdout on its own thread, and writes the first JSON object, after cleanup, to a per-job
 * directory. Each source path and its output file go into a shared map, and each job's failures
 * add to a shared counter that becomes the return value.
 */
package io.mend.analysis.cpp.core.clang;

import io.mend.analysis.utils.Configuration;
import io.mend.core.IProgressIndicator;
import io.mend.core.file.FileUtil;
import io.mend.core.file.SystemUtils;
import io.mend.core.util.ByteBuffersBackedInputStream;
import io.mend.core.util.MendThreadPoolExecutor;
import io.mend.core.util.Ptr2;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

/** <b>Cpp Parsing.</b> Interface to the parser which turns Cpp AST into JSON format. */
@Slf4j
public class CppAstCreator {

    /**
     * Passed as the clang target triple to every parse job, whatever the host platform, so all
     * ASTs are built for one 64-bit Linux GNU target.
     */
    private static final String TARGET_TRIPLE_FOR_LINUX = "x86_64-unknown-linux-gnu";

    /**
     * Creates JSON ASTs for all C/C++ files beneath the given root path.
     *
     * @param rootPath root path
     * @param srcFileToAstFileAccu generated parse results are entered into this map
     * @param overridingClangParserExecutableOrNull an AstParser executable local file path to be used if set
     * @param exclusionPredicate used to exclude files and directories from having ASTs created
     * @param cppIncludeProcessingOrNull pre-processing of input files
     * @param numberOfThreads upper limit for the number of parser threads
     * @param gzipCppParseJsons if true the JSON output will be gzipped
     * @param refedFileRegistrationOrNull registration of referenced files, may be null
     * @param removeUnusedAstNodes whether unused AST nodes are removed during cleanup
     * @param batchTimeoutMillis a timeout in milliseconds for the clang parse process on each compilation unit
     * @return number of exceptions encountered, or -1 if the root directory does not exist
     */
    public static int mkJsonAstsForReachability(
            Path rootPath,
            Map<Path, Path> srcFileToAstFileAccu,
            Path overridingClangParserExecutableOrNull,
            Predicate<Path> exclusionPredicate,
            CppClangIncludeProcessing cppIncludeProcessingOrNull,
            int numberOfThreads,
            boolean gzipCppParseJsons,
            IRefedFileRegistration refedFileRegistrationOrNull,
            boolean removeUnusedAstNodes,
            long batchTimeoutMillis
    ) {
        // The -1 result for a missing root sets that case apart from a normal result, which is a
        // count of exceptions and so zero or more.
        log.info("Generating AST files for C/C++ files beneath {}", rootPath);
        if (!Files.isDirectory(rootPath)) {
            log.warn("Project root directory {} does not exist", rootPath);
            return -1;
        }

        val allFiles = new ArrayList<Path>();
        // A collection failure is only logged, so parsing goes on with whatever files were
        // gathered before the failure.
        collectFiles(rootPath, exclusionPredicate, allFiles);
        // Include processing sees the whole collected file list before any parse job starts, so
        // the per-file flags it later produces can draw on all files.
        if (null != cppIncludeProcessingOrNull) cppIncludeProcessingOrNull.processAllFiles(allFiles);

        // A dummy progress indicator is used, headers are parsed too, and log lines carry the
        // prefix "Parse job".
        return mkJsonAsts(
                allFiles,
                rootPath,
                srcFileToAstFileAccu,
                overridingClangParserExecutableOrNull,
                cppIncludeProcessingOrNull,
                numberOfThreads,
                gzipCppParseJsons,
                refedFileRegistrationOrNull,
                removeUnusedAstNodes,
                IProgressIndicator.DUMMY,
                true,
                "Parse job",
                batchTimeoutMillis
        );
    }

    /**
     * The walk runs in alphabetical order, so the file list, and the job numbers given out later,
     * come out in the same order on each run over an unchanged tree.
     */
    private static void collectFiles(Path rootPath, Predicate<Path> exclusionPredicate, List<Path> allMatchingFilesAccu) {
        try {
            FileUtil.execForEachFileOrDirBeneathDirInAlphabeticalOrder(
                    rootPath,
                    file -> {
                        // Excluded paths are skipped here, and only regular files are kept, so
                        // directories never reach the file list.
                        if (exclusionPredicate.test(file)) return;
                        if (Files.isRegularFile(file)) allMatchingFilesAccu.add(file);
                    }
            );
        } catch (Exception ex) {
            log.error("Caught exception while collecting source files to process", ex);
        }
    }

    public static int mkJsonAsts(
            List<Path> filesToBeParsed,
            Path rootPath,
            Map<Path, Path> srcFileToAstFileAccu,
            Path overridingClangParserExecutableOrNull,
            CppClangIncludeProcessing cppIncludeProcessingOrNull,
            int numberOfThreads,
            boolean gzipCppParseJsons,
            IRefedFileRegistration refedFileRegistrationOrNull,
            boolean removeUnusedAstNodes,
            IProgressIndicator progressIndicator,
            boolean parseHeaderFiles,
            String logPrefixForParseJob,
            long batchTimeoutMillis
    ) {

        // An empty list returns 0 before the parser executable is looked up, so empty input never
        // yields -1 and creates no temporary directory.
        if (filesToBeParsed.isEmpty()) return 0;
        log.info("Processing {} source file(s)", filesToBeParsed.size());

        val cFiles = new ArrayList<Path>();
        val cppFiles = new ArrayList<Path>();
        val headerFiles = new ArrayList<Path>();
        for (Path file : filesToBeParsed) {
            val filenameAsString = file.getFileName().toString();

            // The ".c" test is case-sensitive, so "a.c" is C, while "a.C" fails it, is lowercased
            // inside isCompilationUnit to "c", and becomes a C++ job. Files matching neither test
            // count as headers, and are dropped when parseHeaderFiles is false.
            if (filenameAsString.endsWith(".c")) {
                cFiles.add(file); continue;
            } else if (isCompilationUnit(file)) {
                cppFiles.add(file); continue;
            } else {
                //noinspection ConstantValue
                if (parseHeaderFiles) headerFiles.add(file);
            }
        }

        // A given executable path is used as is; otherwise the lookup in mkCppParserExeOrNull
        // runs, which also logs a one-time validation.
        val parserExe = null != overridingClangParserExecutableOrNull
                ? overridingClangParserExecutableOrNull
                : mkCppParserExeOrNull();
        // Without a parser every file is skipped and -1 is returned, so callers cannot mistake
        // this for an exception count.
        if (null == parserExe) return -1;

        // A new temporary directory is made on each call; the "jsons" subdirectory under it holds
        // one "json_N" directory per job, so files with the same relative path in different jobs
        // never clash.
        val jsonsTmpDir = mkFreshTmpDir();
        val jsonAstsDir = jsonsTmpDir.resolve("jsons");

        val exceptionCount = new AtomicInteger(0);
        int numJobs = 0;
        // Jobs run at once on the pool, so each put is synchronized on the caller's map; the
        // caller should also synchronize on that map if it reads it while jobs run.
        BiConsumer<Path, Path> srcFileToAstFileRegistration = (srcFile, astFile) -> {
            synchronized (srcFileToAstFileAccu) {
                srcFileToAstFileAccu.put(srcFile, astFile);
            }
        };

        // The caller's thread count is capped by available heap, as worked out in
        // mkNumberOfThreadsForClangParsing.
        int numThreadsForClangParsing = mkNumberOfThreadsForClangParsing(numberOfThreads);
        val executor = new MendThreadPoolExecutor("creating C/C++ ASTs", numThreadsForClangParsing);
        // The total job count is fixed before any job is submitted, so the ">> n/total" log lines
        // and the progress phase use the same total.
        val jobCount = cFiles.size() + cppFiles.size() + headerFiles.size();
        // A single stderr processor is shared by all jobs; each job registers clang's error stream
        // with it, and it is interrupted only after every job has finished.
        val cppErrorStreamLogger = new CppErrorStreamProcessing();
        progressIndicator.startPhase("Parsing C/C++ files", jobCount);

        for (Path cFile : cFiles) {
            // The number is incremented on the submitting thread and copied into a final local for
            // the lambda, so jobs are numbered 1 to jobCount: C files first, then C++, then
            // headers.
            val parseJobNum = ++numJobs;
            executor.execute(() -> {
                log.info(">> {} {}/{}", logPrefixForParseJob, parseJobNum, jobCount);
                parseFile(
                        "c", cFile, jsonAstsDir, parseJobNum, exceptionCount,
                        srcFileToAstFileRegistration,
                        refedFileRegistrationOrNull,
                        parserExe,
                        cppIncludeProcessingOrNull,
                        rootPath,
                        filesToBeParsed,
                        gzipCppParseJsons,
                        cppErrorStreamLogger,
                        removeUnusedAstNodes,
                        TARGET_TRIPLE_FOR_LINUX,
                        logPrefixForParseJob,
                        batchTimeoutMillis
                );
                log.info("<< {} {}/{}", logPrefixForParseJob, parseJobNum, jobCount);
                // Progress moves forward once per job, whether the parse worked or failed.
                progressIndicator.incrementCurrentValue();
            });
        }
        for (Path cppFile : cppFiles) {
            val parseJobNum = ++numJobs;
            executor.execute(() -> {
                log.info(">> {} {}/{}", logPrefixForParseJob, parseJobNum, jobCount);
                parseFile(
                        "c++", cppFile, jsonAstsDir, parseJobNum, exceptionCount,
                        srcFileToAstFileRegistration,
                        refedFileRegistrationOrNull,
                        parserExe,
                        cppIncludeProcessingOrNull,
                        rootPath,
                        filesToBeParsed,
                        gzipCppParseJsons,
                        cppErrorStreamLogger,
                        removeUnusedAstNodes,
                        TARGET_TRIPLE_FOR_LINUX,
                        logPrefixForParseJob,
                        batchTimeoutMillis
                );
                log.info("<< {} {}/{}", logPrefixForParseJob, parseJobNum, jobCount);
                progressIndicator.incrementCurrentValue();
            });
        }
        for (Path headerFile : headerFiles) {
            // Headers are parsed as C++ when there is at least one C++ compilation unit and as C
            // otherwise; for example, a tree with only .c and .h files parses its headers as C.
            val parserForHeaders = cppFiles.isEmpty() ? "c" : "c++";
            val parseJobNum = ++numJobs;
            executor.execute(() -> {
                log.info(">> {} {}/{}", logPrefixForParseJob, parseJobNum, jobCount);
                parseFile(
                        parserForHeaders, headerFile, jsonAstsDir, parseJobNum, exceptionCount,
                        srcFileToAstFileRegistration,
                        refedFileRegistrationOrNull,
                        parserExe,
                        cppIncludeProcessingOrNull,
                        rootPath, filesToBeParsed,
                        gzipCppParseJsons,
                        cppErrorStreamLogger,
                        removeUnusedAstNodes,
                        TARGET_TRIPLE_FOR_LINUX,
                        logPrefixForParseJob,
                        batchTimeoutMillis
                );
                log.info("<< {} {}/{}", logPrefixForParseJob, parseJobNum, jobCount);
                progressIndicator.incrementCurrentValue();
            });
        }
        // Blocks until every submitted job has finished, so the map and counter read below are
        // final.
        executor.waitForTermination();
        // Stops the shared stderr processor only after all clang processes have been waited for,
        // so no job's error output is still registered with it.
        cppErrorStreamLogger.interrupt();
        log.info(
                "Generated altogether {} AST files for source files, had {} exceptions",
                srcFileToAstFileAccu.size(), exceptionCount.get()
        );
        // Each job adds 0 or 1 to this count, as returned by mkAstViaCppParser, so the result is
        // the number of files whose clang run threw.
        return exceptionCount.get();
    }

    /**
     * A compilation unit is a C/C++ input source file after all #define + macro expansion and include file inclusions
     * have been done.
     *
     * This method tests whether the passed file is the source of a compilation unit or not, judged by its extension.
     *
     * @param file the file to test
     * @return true if the passed file is part of a compilation unit, otherwise false.
     */
    public static boolean isCompilationUnit(Path file) {
        val filenameAsString = file.getFileName().toString();
        // With no dot there is no extension; for example "Makefile" returns false.
        val lastDotPos = filenameAsString.lastIndexOf('.');
        if (-1 == lastDotPos) return false;
        // The extension is lowercased, so "x.CPP" gives "cpp" and true, while "x.h" gives "h" and
        // false.
        val extension = filenameAsString.substring(1 + lastDotPos).toLowerCase();
        if (extension.startsWith("c")) return true;  // .c, .cc, .cpp, .cxx
        return false;
    }

    private static int mkNumberOfThreadsForClangParsing(int normalNumberOfThreads) {
        // Heap is counted in decimal gigabytes; for example a maximum heap of 8,500,000,000 bytes
        // gives 8.
        val gigabyteCount = Runtime.getRuntime().maxMemory() / 1_000_000_000L;

        // The result is the caller's count capped by whole gigabytes of heap, but never below 1;
        // with 16 requested and 8 GB the result is 8, and with half a gigabyte of heap the cap is
        // 0, so 1 thread is used.
        val result = (int) Math.max(1L, Math.min(normalNumberOfThreads, gigabyteCount));
        log.info("Using {} threads for parsing", result);
        return result;
    }

    private static Path mkFreshTmpDir() {
        try {
            // The directory is created under the configured temp directory; a failure is rethrown
            // unchecked, so it leaves mkJsonAsts, unlike per-file failures, which are only
            // counted.
            return Files.createTempDirectory(Configuration.getInstance().getTempDirAsPath(), "jsonAsts");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static void parseFile(
            String languageForClang,
            Path inputFile,
            Path jsonAstsDir,
            int parseJobNum,
            AtomicInteger exceptionCount,
            BiConsumer<Path, Path> srcFileToAstFileRegistration,
            IRefedFileRegistration refedFileRegistrationOrNull,
            Path parserExe,
            CppClangIncludeProcessing cppIncludeProcessingOrNull,
            Path rootPath,
            List<Path> allFiles,
            boolean gzipCppParseJsons,
            CppErrorStreamProcessing cppErrorStreamLogger,
            boolean removeUnusedAstNodes,
            String targetTriple,
            String logPrefixForParseJob,
            long batchTimeoutMillis
    ) {
        // Each job writes under its own "json_N" directory, named from the unique job number.
        val jsonTargetDir = jsonAstsDir.resolve("json_" + parseJobNum);
        try {
            Files.createDirectories(jsonTargetDir);
        } catch (Exception ex) {
            log.warn("Unable to create json target directory {}", jsonTargetDir, ex);
            // Returning here skips the parse without adding to the exception count, so this
            // failure only shows in the log.
            return;
        }

        String logPrefix = logPrefixForParseJob + " " + parseJobNum + ": ";

        // With no include processing the extra flags list is empty; otherwise the flags are
        // computed per file, given whether it is parsed as C, the shared output directory and the
        // job number.
        List<String> extraCommandLineArguments = null == cppIncludeProcessingOrNull
                ? List.of()
                : cppIncludeProcessingOrNull.mkExtraCommandLineFlagsBecauseOfIncludesAndIfdefs(
                        languageForClang.equals("c"), inputFile, jsonAstsDir, parseJobNum
                );
        int numExceptions = mkAstViaCppParser(
                inputFile,
                languageForClang,
                jsonTargetDir,
                parserExe,
                srcFileToAstFileRegistration,
                refedFileRegistrationOrNull,
                extraCommandLineArguments,
                rootPath,
                gzipCppParseJsons,
                logPrefix,
                parseJobNum,
                cppErrorStreamLogger,
                removeUnusedAstNodes,
                targetTriple,
                logPrefixForParseJob,
                batchTimeoutMillis
        );
        // The shared counter is atomic because many jobs add to it at the same time.
        exceptionCount.addAndGet(numExceptions);
    }

    private static int mkAstViaCppParser(
            Path inputFile,
            String languageForClang,
            Path targetDirectory,
            Path exe,
            BiConsumer<Path, Path> srcFileToAstFileRegistration,
            IRefedFileRegistration refedFileRegistrationOrNull,
            List<String> extraCommandLineArguments,
            Path rootPath,
            boolean gzipCppParseJsons,
            String logPrefix,
            int parseJobNum,
            CppErrorStreamProcessing cppErrorStreamLogger,
            boolean removeUnusedAstNodes,
            String targetTriple,
            String logPrefixForParseJob,
            long batchTimeoutMillis
    ) {
        // Clang warnings are kept only when the log level that will show them is on: info level if
        // clang output is set to log at info, debug level otherwise.
        val wantClangErrorOutput = Configuration.getInstance().isLogClangOutputOnInfoLevel()
                ? log.isInfoEnabled()
                : log.isDebugEnabled();
        // This start time is the reference for the elapsed-time logs and for the time budget left
        // to join the writer thread.
        val clangStartTimeMs = System.currentTimeMillis();
        try {
            val cmdLine = new ArrayList<String>();
            // The clang options are fixed and the same for every file; the error limit of 0 means
            // clang keeps going however many errors it finds.
            for (val arg : new String[] {
                    exe.toString(),
                    "-cc1",
                    "-triple", targetTriple,
                    /*
                     * By default, clang-check builds the input file as if it was a normal source file being compiled.
                     * This means that preprocessing will be run over the file, all function bodies will be parsed,
                     * and template instantiations will be performed. This may take awhile on larger files, and is
                     * often unnecessary. This flag instructs clang-check to skip all these steps except parsing the
                     * input file, and instead "fake" it's definitions. This is particularly effective on template-heavy
                     * C++ code, or on code with large function bodies.
                     * */
                    "-fsyntax-only",
                    "-fms-extensions",
                    "-fborland-extensions",
                    "-Wno-incompatible-library-redeclaration",
                    "-Wno-shift-op-parentheses",
                    "-ast-dump-all=json",
                    "-ferror-limit", Integer.toString(0),
                    "-verify-ignore-unexpected",
                    "-D__GNUC__=12",
            }) {
                cmdLine.add(arg);
            }
            // With "-w" clang prints no warnings, which cuts down stderr when it would not be
            // logged anyway.
            if (!wantClangErrorOutput) cmdLine.add("-w");
            cmdLine.add("-D_LIBCPP_HAS_MUSL_LIBC=1");
            cmdLine.add("-D_POSIX_SOURCE=1");
            cmdLine.add("-fcxx-exceptions");
            // Flags from include processing come after the fixed flags, so they can add to or
            // override the defines set above.
            cmdLine.addAll(extraCommandLineArguments);
            // Clang's "-x" applies to the inputs that follow it, so it must come before the file
            // path added below.
            cmdLine.add("-x");
            cmdLine.add(languageForClang);
            // A language standard is added only for C++; C files use clang's default.
            if (languageForClang.equals("c++")) cmdLine.add("-std=" + Configuration.getInstance().getCppLanguageLevel());
            cmdLine.add(inputFile.toString());  // passed to clang parser
            log.info(
                    "{}Generating {} ASTs with command line for {}\n  {}",
                    logPrefix, languageForClang.toUpperCase(), inputFile, String.join(" ", cmdLine)
            );
            // The command is passed as an argument array, so no shell is involved and paths with
            // spaces stay single arguments.
            val proc = Runtime.getRuntime().exec(cmdLine.toArray(new String[cmdLine.size()]));
            // Both streams are closed by try-with-resources only after the wait below has
            // returned, so the reader threads see end of stream or a closed stream afterwards.
            try (val inputStream = proc.getInputStream();
                    val errorStream = proc.getErrorStream()) {
                Consumer<String> noopLineConsumer = line -> {};
                // Clang's stderr is only registered with the shared processor here, which logs its
                // lines; the no-op consumer means no line is used any further.
                logAsynchronouslyAndCloseStream(
                        errorStream,
                        logPrefix + "stderr of " + languageForClang.toUpperCase() + " AST generation thread",
                        noopLineConsumer,
                        cppErrorStreamLogger
                );
                // Stdout must be drained at the same time as the wait below; otherwise a large AST
                // could fill the pipe and clang would stall until the timeout.
                val threadWritingJsonToFile = readJsonStreamAsynchronouslyAndWriteToFile(
                        inputStream,
                        rootPath,
                        inputFile,
                        targetDirectory,
                        srcFileToAstFileRegistration,
                        refedFileRegistrationOrNull,
                        gzipCppParseJsons,
                        logPrefix,
                        parseJobNum,
                        removeUnusedAstNodes,
                        logPrefixForParseJob
                );

                // Kills clang and interrupts the writer thread if either is still running when the
                // time budget runs out.
                waitForTerminationWithTimeoutAndKillIfNecessary(
                        proc, threadWritingJsonToFile, logPrefix, clangStartTimeMs, batchTimeoutMillis
                );
            }
        } catch (Exception ex) {
            log.warn("{}Problem parsing Cpp files", logPrefix, ex);
            // Any exception counts as one failure for this file, whatever went wrong.
            return 1;
        } finally {
            // Runs on both success and failure, so every job logs its total time.
            log.info("{}Finished AST generation after altogether {} ms", logPrefix, System.currentTimeMillis() - clangStartTimeMs);
        }
        // A return of 0 only means nothing threw; a stdout with no JSON object, for example, is
        // logged elsewhere and not counted.
        return 0;
    }

    private static void waitForTerminationWithTimeoutAndKillIfNecessary(
            Process proc, Thread threadWritingJsonsToSeparateFiles, String logPrefix, long clangStartTimeMs,
            long batchTimeoutMillis
    ) throws Exception {
        try {
            // Returns false if clang is still running when the timeout ends.
            val hasExited = proc.waitFor(batchTimeoutMillis, TimeUnit.MILLISECONDS);
            // CPU time may be unavailable on some platforms, in which case nothing is appended to
            // the log line.
            Optional<Duration> procCpuTime = proc.info().totalCpuDuration();
            val clangTimeMs = System.currentTimeMillis() - clangStartTimeMs;
            log.info(
                    "{}Clang exited (regularly: {}) after {} ms{}",
                    logPrefix, hasExited, clangTimeMs,
                    procCpuTime.isEmpty() ? "" : procCpuTime.toString()
            );

            if (hasExited) {
                // The writer is given only what is left of the budget measured from clang's start;
                // with a 60000 ms budget and clang exiting after 45000 ms it gets 15000 ms.
                threadWritingJsonsToSeparateFiles.join(mkMillisToWaitForJoin(batchTimeoutMillis, clangStartTimeMs));
                // The only normal return: clang exited in time and the writer thread finished
                // within the remaining budget.
                if (!threadWritingJsonsToSeparateFiles.isAlive()) return;
            }
        } catch (InterruptedException ex) {
            // An interrupt while waiting is logged and then treated like a timeout, going on to
            // the kill below.
            log.warn("{}Interrupted while waiting for parse process to finish", logPrefix, ex);
        }

        // Reached when clang timed out, when the wait was interrupted, or when clang exited but
        // the writer thread was still alive.
        log.warn("{}Parse process did not stop after {} ms, killing it", logPrefix, batchTimeoutMillis);
        // Clang is killed first so its stdout closes, then the writer is interrupted and given one
        // more bounded join.
        proc.destroyForcibly();
        threadWritingJsonsToSeparateFiles.interrupt();
        threadWritingJsonsToSeparateFiles.join(mkMillisToWaitForJoin(batchTimeoutMillis, clangStartTimeMs));
    }

    private static long mkMillisToWaitForJoin(long batchTimeoutMillis, long startTimeMillis) {
        // A spent budget returns 1 instead of 0 because Thread.join(0) waits with no limit; for
        // example a 60000 ms budget with 70000 ms elapsed gives -10000, so 1 is returned.
        val candidate = batchTimeoutMillis - (System.currentTimeMillis() - startTimeMillis);
        return candidate <= 0 ? 1 : candidate;
    }

    private static Thread readJsonStreamAsynchronouslyAndWriteToFile(
            InputStream clangStdout, Path rootPath, Path inputFile, Path targetDirectory,
            BiConsumer<Path, Path> srcFileToAstFileRegistration, IRefedFileRegistration refedFileRegistrationOrNull,
            boolean gzipCppParseJsons, String logPrefix, int parseJobNum, boolean removeUnusedAstNodes,
            String logPrefixForParseJob
    ) {
        // The thread is started before the caller begins waiting, and the caller joins it later
        // with a time limit.
        val result = new Thread(() -> {
            // The thread name carries the lowercased log prefix and the job number, so it can be
            // matched with the job's log lines.
            Thread.currentThread().setName("Process JSON AST for " + logPrefixForParseJob.toLowerCase() + " " + parseJobNum);

            // The reading logic is passed in as a consumer, so processClangStdout chooses between
            // reading the pipe directly and reading a buffered copy.
            processClangStdout(clangStdout, targetDirectory, parseJobNum, logPrefix, rdr -> {
                try {
                    readStdoutAndProcess(
                            rdr, rootPath, inputFile, targetDirectory,
                            srcFileToAstFileRegistration, refedFileRegistrationOrNull,
                            gzipCppParseJsons, logPrefix,
                            removeUnusedAstNodes);
                    // Output left unread is discarded so clang never blocks on a full pipe.
                    rdr.transferTo(Writer.nullWriter());
                } catch (Throwable ex) {
                    // Throwable is caught so that errors, not just exceptions, are logged and do
                    // not end the thread unseen; they are not added to the exception count.
                    log.warn("{}Caught exception reading JSON AST", logPrefix, ex);
                }
            });
        });
        result.start();
        return result;
    }

    private static void processClangStdout(
            InputStream clangStdout, Path targetDirectory, int parseJobNum, String logPrefix, Consumer<Reader> stdoutProcessing
    ) {
        // Set in configuration: either stream straight from the pipe, or first copy all of stdout
        // to a file and parse from that.
        val doFileBufferingRatherThanPipeBuffering = Configuration.getInstance().isCppDoFileBufferingRatherThanPipeBuffering();
        if (!doFileBufferingRatherThanPipeBuffering) {
            // In the pipe mode the reader is not closed here; the stream is closed by
            // try-with-resources in mkAstViaCppParser.
            stdoutProcessing.accept(new InputStreamReader(clangStdout, StandardCharsets.UTF_8));

        } else {
            // read whole stdout into intermediate file, and pass this to the processing
            val intermediateFileBufferingStdout = targetDirectory.resolve("stdout_for_" + parseJobNum);
            // The finally block deletes the intermediate file even if the copy or the parsing
            // fails.
            try {
                try {
                    log.info("{}Writing intermediate file {}", logPrefix, intermediateFileBufferingStdout);
                    // The copy reads until clang closes stdout, so parsing starts only once clang
                    // is done writing; the file lives in this job's own directory, so no other job
                    // writes to the same path.
                    Files.copy(clangStdout, intermediateFileBufferingStdout);
                    log.info("{}Reading intermediate file", logPrefix);

                    // Set in configuration: read the intermediate file through a buffered reader,
                    // or map it into memory.
                    val useMemoryMappedFileAccess = Configuration.getInstance().isCppUseMemoryMappedForFileBuffering();
                    Reader rdr;
                    if (!useMemoryMappedFileAccess) {
                        rdr = Files.newBufferedReader(intermediateFileBufferingStdout);
                    } else {
                        // use memory mapped file, split into chunks of at most Integer.MAX_VALUE bytes
                        try (val stdoutFile = new RandomAccessFile(intermediateFileBufferingStdout.toString(), "r");
                             val channel = stdoutFile.getChannel();
                        ) {
                            val bufs = new ArrayList<ByteBuffer>();
                            // A single mapping can cover at most Integer.MAX_VALUE bytes, so
                            // larger files are mapped in parts; a 5,000,000,000-byte file gives
                            // parts of 2,147,483,647, 2,147,483,647 and 705,032,706 bytes, and an
                            // empty file gives no parts.
                            var stillToDo = channel.size();
                            long curPos = 0;
                            while (0 != stillToDo) {
                                int nextBufferSize = (int) Math.min(stillToDo, Integer.MAX_VALUE);
                                val mbb = channel.map(FileChannel.MapMode.READ_ONLY, curPos, nextBufferSize);
                                bufs.add(mbb);
                                stillToDo -= nextBufferSize;
                                curPos += nextBufferSize;
                            }
                            // A mapping stays valid after its channel is closed, so the reader
                            // still works after try-with-resources closes the file and channel.
                            rdr = new InputStreamReader(new ByteBuffersBackedInputStream(bufs), StandardCharsets.UTF_8);
                        }
                    }
                    // Closing the reader here releases the file so the delete in the finally block
                    // can go ahead.
                    try (rdr) {
                        stdoutProcessing.accept(rdr);
                    }
                } catch (Exception ex) {
                    log.warn("{}Problem processing parser stdout", logPrefix, ex);
                }
            } finally {
                // Runs whether processing worked or not; a failed delete is only logged and leaves
                // the file in the temporary directory.
                log.info("{}Deleting intermediate file", logPrefix);
                try {
                    java.nio.file.Files.delete(intermediateFileBufferingStdout);
                } catch (Exception ex) {
                    log.warn("{}Unable to delete {}", logPrefix, intermediateFileBufferingStdout, ex);
                }
            }
        }
    }

    @SuppressWarnings({"DuplicatedCode", "resource"})
    private static void readStdoutAndProcess(
            Reader clangStdoutRdr,
            Path rootPath,
            Path inputFile,
            Path targetDirectory,
            BiConsumer<Path, Path> srcFileToAstFileRegistration,
            IRefedFileRegistration refedFileRegistrationOrNull,
            boolean gzipCppJsonAsts,
            String logPrefix,
            boolean removeUnusedAstNodes
            ) throws Exception {
        // Only the first JSON object on stdout is read; anything after it is left for the drain in
        // readJsonStreamAsynchronouslyAndWriteToFile.
        JsonParser jsonParser = new JsonParser(clangStdoutRdr);  // the whole AST and related data resides in one JSON object, read this one
        val jsonWriter = CppParseDataForOneFile.OBJECT_MAPPER.writer();

        val nxtFileName = inputFile.toString();
        // A null result means stdout ended before any object, for example when clang wrote
        // nothing; then no output file is written and nothing is registered.
        Map<String, Object> nxtObject = jsonParser.readNextObjectOrNull(logPrefix);
        if (null == nxtObject) {
            log.warn("{}While trying to read JSON for input file {}, end of JSONs stream reached", logPrefix, inputFile);
            return;
        }

        // Add the filename property into the JSON
        nxtObject.put("filename", nxtFileName);
        // The "filename" property is added before cleanup, so the input path is in the object when
        // the cleanup runs and when it is written.
        val clangAstCleanup = new CppAstCleanup();
        // Cleanup changes the parsed map in place and can record files the AST refers to when a
        // registration is given.
        clangAstCleanup.removeExtraneousContent(nxtObject, nxtFileName, refedFileRegistrationOrNull, removeUnusedAstNodes);

        // Write the JSON to a file
        val jsonTargetFile = mkJsonTgtFileOrNull(inputFile, rootPath, targetDirectory, gzipCppJsonAsts);
        // If no target path could be made, the AST is dropped without notice to the caller, and
        // the "Stored" log line below still appears.
        if (null != jsonTargetFile) {
            try (val os = mkOutputStream(jsonTargetFile, gzipCppJsonAsts)) {
                jsonWriter.writeValue(os, nxtObject);
                // The pair is registered only after writeValue returns, and with normalized paths,
                // so a failed write registers nothing.
                srcFileToAstFileRegistration.accept(
                        FileUtil.normalizeQuietly(Path.of(nxtFileName)),
                        FileUtil.normalizeQuietly(jsonTargetFile)
                );
            } catch (Exception ex) {
                log.warn("{}Problem writing JSON for parsed file {}", logPrefix, nxtFileName, ex);
            }
        }

        // Logged on every path after a JSON object was read, including when it could not be
        // written.
        log.info("{}Stored the parse result", logPrefix);
    }

    private static OutputStream mkOutputStream(Path jsonTargetFile, boolean gzipCppParseJsons) throws Exception {
        // When gzip is on, the gzip stream wraps the buffered file stream, so closing the returned
        // stream writes the gzip trailer and closes the file.
        OutputStream os = new BufferedOutputStream(new FileOutputStream(jsonTargetFile.toFile()));
        if (gzipCppParseJsons) os = new GZIPOutputStream(os);
        return os;
    }

    private static Path mkJsonTgtFileOrNull(Path srcFile, Path rootPath, Path targetDirectory, boolean gzipOutputStream) {
        // The source path is made relative to the root so the output tree mirrors the source tree;
        // /p/a/b.cpp with root /p gives a/b.cpp.
        val relative = rootPath.relativize(srcFile);
        // If the result is still absolute, no path under the target directory can be made, so null
        // is returned and the caller writes nothing.
        if (relative.isAbsolute()) {
            log.warn("Unable to relativize {} with root path {}", srcFile, rootPath);
            return null;
        }

        val result = targetDirectory.resolve(relative);
        try {
            // Parent directories are made here so that the later file stream can open the file.
            Files.createDirectories(result.getParent());
        } catch (Exception ex) {
            log.warn("Unable to create parent directory of {}", result);
            return null;
        }

        // Continuing the example with job 3 and gzip on: json_3/a/b.cpp becomes
        // json_3/a/b.cpp.json.gz.
        return Path.of(result.toString() + ".json" + (gzipOutputStream ? ".gz" : ""));
    }

    private static void logAsynchronouslyAndCloseStream(
            InputStream inputStream, String streamDescForLog, Consumer<String> lineConsumer,
            CppErrorStreamProcessing cppErrorStreamProcessing
    ) {
        // The shared processor is handed a callback object; init sets up the reader, and
        // processAvailableInput is called repeatedly until it returns true.
        cppErrorStreamProcessing.register(inputStream, new ICppOneErrorStreamProcessor() {
            // The reader is set up lazily in init, not here, so it is built only when the
            // processor starts on this stream.
            private BufferedReader bufferedReader;
            @Override
            public String getName() {
                return streamDescForLog;
            }
            @Override
            public void init() {
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            }
            @Override
            public boolean processAvailableInput() {
                // At most 100 lines are handled per call, so one busy stream cannot hold the
                // shared processor for long.
                for (int i = 0; i < 100; i++) {
                    try {
                        // Checking ready() first avoids blocking on a stream with no data yet; the
                        // loop then stops until the next call.
                        if (!bufferedReader.ready()) break;
                    } catch (Exception ex) {
                        log.warn("Problem checking if data is available on the input stream {}", streamDescForLog, ex);
                        return true;  // indicate closure
                    }

                    String line;
                    try {
                        line = bufferedReader.readLine();
                        // A null line means clang closed stderr, which ends processing for this
                        // stream.
                        if (null == line) return true;  // indicate closure
                    } catch (IOException ex) {
                        // can happen: java.io.IOException: Stream closed
                        return true;  // indicate closure
                    } catch (Exception ex) {
                        log.warn("Problem reading line from input stream {}", streamDescForLog, ex);
                        return true;  // indicate closure
                    }

                    // The log level is checked per line, so a change to this setting takes effect
                    // while a stream is being read.
                    if (Configuration.getInstance().isLogClangOutputOnInfoLevel()) {
                        log.info("{}: {}", streamDescForLog, line);
                    } else {
                        log.debug("{}: {}", streamDescForLog, line);
                    }
                    // Lines go to the consumer only after they are logged; in this file the
                    // consumer is always the no-op one.
                    lineConsumer.accept(line);
                }
                // Returning false keeps the stream registered, so the next call picks up where
                // this one stopped.
                return false;  // signal that closure is currently not required
            }
        });
    }

    /**
     * Try to programmatically determine the path to the C/C++ AST creation executable, i.e. the platform-dependant
     * clang executable compiled with the proper settings.
     *
     * The path is taken
     *  - from a local development checkout, if the executable can be found there,
     *  - otherwise from the environment variable {@code MEND_SAST_CPP_PARSER_BINARY}, if set.
     *
     * @return path to the C/C++ AST creation executable, or null if something went wrong
     */
    private static Path mkCppParserExeOrNull() {
        // The development checkout is tried before the environment variable, so a local build wins
        // when both exist.
        var candidate = mkCppParserExeOrNull_dvl();
        if (null == candidate) candidate = mkCppParserExeOrNull_prod();
        if (null == candidate) {
            log.warn("Parser binary not found");
        } else {
            // Validation only logs; the candidate is returned even if it turns out not to run.
            validateCppParserExe(candidate);
        }
        return candidate;
    }

    private static Path mkCppParserExeOrNull_prod() {
        val candidate = System.getenv("MEND_SAST_CPP_PARSER_BINARY");
        // The path from the environment is used only if it is set and names an executable file;
        // otherwise null is returned and a warning with the value is logged.
        if (null != candidate && Files.isExecutable(Path.of(candidate))) return Path.of(candidate);

        log.warn(
                "Unable to locate Cpp parser executable via environment variable {} - candidate was '{}'",
                "MEND_SAST_CPP_PARSER_BINARY", candidate
        );
        return null;
    }

    private static Path mkCppParserExeOrNull_dvl() {
        // Returns null when no name is known for this platform, and the search is then skipped.
        val lastDirAndExe = SystemUtils.mkLastDirAndExeOrNull("clang-17");
        if (null == lastDirAndExe) return null;
        // search the current directory and its ancestors for the parser executable
        val resolvedOrNull = FileUtil.resolveInSelfOrAncestorOrNull(
                Path.of("CppDetection/sast-cpp-core/cpp-clang/" + lastDirAndExe)
        );
        return null == resolvedOrNull ? null : resolvedOrNull;
    }

    /**
     * Guarded by the method's synchronized lock, so the check runs once per JVM even when many
     * threads look up the parser.
     */
    private static boolean parserValidated = false;

    /**
     * Logs information about the parser binary, and tries to call it to check whether this succeeds.
     */
    private static synchronized void validateCppParserExe(Path candidate) {
        // The flag is set before any check, so a failed validation is not tried again.
        if (parserValidated) return;
        parserValidated = true;

        if (!Files.isExecutable(candidate)) {
            log.warn("Parser binary found, but is not executable: {}", candidate);
            return;
        }
        log.info("Parser binary found, and is executable: {}", candidate);

        try {
            // Runs the binary with "--version" to see whether it starts and exits with code 0.
            String[] cmdLineArray = new String[] {candidate.toString(), "--version"};
            log.info("Validating C/C++ AST parser with command line: {}", String.join(" ", cmdLineArray));
            val proc = Runtime.getRuntime().exec(cmdLineArray);
            val inputStream = proc.getInputStream();
            val errorStream = proc.getErrorStream();

            // A mutable holder lets the stdout consumer lambda record that at least one line came
            // out.
            Ptr2<Boolean> emptyStdOutput = new Ptr2<>(true);
            Consumer<String> stdOutputConsumer = line -> emptyStdOutput.set(false);

            // Both streams are read in the background so the process cannot block on a full pipe
            // while waitFor below runs.
            SystemUtils.logAsynchronouslyAndCloseStream(inputStream, "stdout of C/C++ AST parser validation thread", stdOutputConsumer);
            SystemUtils.logAsynchronouslyAndCloseStream(errorStream, "stderr of C/C++ AST parser validation thread", SystemUtils.NOOP_LINE_CONSUMER);
            // Waits with no timeout, so a binary that never exits blocks this call and every
            // thread waiting on the lock.
            int exitCode = proc.waitFor();

            if (0 != exitCode) {
                log.warn("Validation of C/C++ AST parser resulted in exit code {}",exitCode);
                // Extra hints are logged only when the process printed nothing on stdout; one
                // specific exit code on Windows gets its own message.
                if (emptyStdOutput.get()) {
                    if (-1073741515 == exitCode && SystemUtils.isWindows()) {
                        log.warn("It seems that the Microsoft Visual C++ Redistributable is missing for running the C/C++ AST parser binary. Please install it from https://learn.microsoft.com/en-us/cpp/windows/latest-supported-vc-redist.");
                    } else {
                        log.warn("The validation of the C/C++ AST parser produced no output and failed.");
                    }
                }
            }
        } catch (IOException | InterruptedException ex) {
            log.warn("Unable to validate the C/C++ AST parser", ex);
        }
    }
}
