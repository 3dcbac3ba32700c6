package io.mend.analysis.parser;

import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.utils.Configuration;
import io.mend.core.file.FileUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Base for template parsers: owns a fresh temporary output directory and per-file locks so the
 * same file is not parsed concurrently.
 */
@Slf4j
public class AbstractTemplateParser {

    /**
     * Maps relative file paths of the files to be parsed to a synchronization object.
     */
    protected final Map<Path, Object> pathToSyncObject = new HashMap<>();

    protected final Path outputDir;

    /**
     * Every instance creates a new temp directory under the configured temp root, so separate
     * parsers never share output.
     */
    protected AbstractTemplateParser(String tmpDirPrefix) {
        try {
            outputDir = FileUtil.normalizeQuietly(Files.createTempDirectory(Configuration.getInstance().getTempDirAsPath(), tmpDirPrefix));
        } catch (IOException ex) {
            // Failing to create the directory is fatal for the parser, hence wrapped as unchecked.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Root of the freshly created temporary directory that holds the parser's output.
     *
     * @return root of directory hierarchy with results
     */
    public Path getOutputDir() {
        return outputDir;
    }

    /**
     * Returns an object subsequent joining threads can use for synchronization such that a
     * file's next parsing is done after a previous parsing if applicable.
     * @param path filename of file to be parsed
     * @param projectContext context of corresponding project
     * @return object to be used for {@code synchronize(...)} statement
     */
    protected synchronized Object getSyncObjectForPath(Path path, IProjectContext projectContext) {
        // Keyed by the project-relative original file, so different paths to the same file share
        // one lock object.
        var key = projectContext.getRelativeOriginalFile(path);
        // Also locks the map itself, as other code may reach pathToSyncObject without calling this
        // synchronized method.
        synchronized (pathToSyncObject) {
            return pathToSyncObject.computeIfAbsent(key, x -> new Object());
        }
    }

    public ExecutorService mkNewExecutor(IProjectContext projectContext) {
        return Executors.newFixedThreadPool(projectContext.getNumberOfThreadsToBeUsed());
    }

    public void waitForTermination(ExecutorService executor) {
        try {
            executor.shutdown();
            // Effectively waits without limit; on interruption only a warning is logged and tasks
            // may still be running.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException ex) {
            log.warn("Preprocessing executor was interrupted", ex);
        }
    }
}
