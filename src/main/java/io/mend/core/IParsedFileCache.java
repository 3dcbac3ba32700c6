package io.mend.core;

import java.nio.file.Path;

/**
 * Caches parse trees by path and remembers paths whose parse timed out, so they are not retried.
 */
public interface IParsedFileCache {
    void timedOut(Path path);

    boolean wasTimedOutBefore(Path path);

    /**
     * Callers must handle null even after a put, since the entry may have been cleared.
     */
    Object getParseTreeOrNull(Path path);//returns null, in case a reference was cleared by the GC

    void putParseTree(Path path, Object parseTree);
}
