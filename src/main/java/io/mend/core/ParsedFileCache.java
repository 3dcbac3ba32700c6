/*
 * Caches parse trees by path in a SoftCache; per the interface, a lookup may return null after the
 * GC clears a reference. Paths whose parsing timed out are recorded in a set that this class never
 * clears. All four methods synchronize on the instance, so both structures can be shared across
 * threads.
 */
package io.mend.core;

import io.mend.core.util.SoftCache;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

public class ParsedFileCache implements IParsedFileCache {
    private final SoftCache<Path, Object> cache = new SoftCache<>();
    private final Set<Path> timedOut = new HashSet<>();

    public synchronized void timedOut(Path p) {
        timedOut.add(p);
    }

    public synchronized boolean wasTimedOutBefore(Path p) {
        return timedOut.contains(p);
    }

    public synchronized Object getParseTreeOrNull(Path path) {
        return cache.getOrNull(path);
    }

    public synchronized void putParseTree(Path path, Object parseTreeOrNull) {
        cache.put(path, parseTreeOrNull);
    }
}
