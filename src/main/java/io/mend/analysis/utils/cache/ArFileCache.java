/*
 * Keeps analysed ArFile objects keyed by file path in front of a two-layer Ehcache-backed store.
 * Every write ends in update, which removes the stored entry, writes the new object to the store
 * and records it in a soft front map that get checks before the store. Writes and store reads lock
 * on an object that FastStringSyncer returns for the path, so callers working on the same path run
 * one at a time. A single instance is shared through getInstance and replaced when its store stops
 * being available, while static averages gather timings that logTimeStats prints.
 */
package io.mend.analysis.utils.cache;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.utils.Configuration;
import io.mend.core.util.FastStringSyncer;
import io.mend.core.util.SoftCache;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

@Slf4j
public class ArFileCache implements Closeable {

    /**
     * Replaced by getInstance whenever it is null or its store reports not available, for example
     * after the store has been closed.
     */
    private static ArFileCache INSTANCE = null;
    private static final AtomicAverage updateAverage = new AtomicAverage();
    private static final AtomicAverage getAverage = new AtomicAverage();
    private static final AtomicAverage putAverage = new AtomicAverage();
    private static final AtomicAverage containsAverage = new AtomicAverage();

    public static ArFileCache getInstance() {
        // Checked once without the lock and again inside it, so several callers that all see an
        // unusable instance create only one replacement.
        if (INSTANCE == null || INSTANCE.ehCache == null || !INSTANCE.ehCache.isAvailable()) {
            synchronized (ArFileCache.class) {
                if (INSTANCE == null || INSTANCE.ehCache == null || !INSTANCE.ehCache.isAvailable()) {
                    INSTANCE = new ArFileCache();
                }
            }
        }
        return INSTANCE;
    }

    public static void logTimeStats() {
        log.info(">> Time stats ArFileCache - contains: {}", containsAverage);
        log.info(">> Time stats ArFileCache - get: {}", getAverage);
        log.info(">> Time stats ArFileCache - put: {}", putAverage);
        log.info(">> Time stats ArFileCache - update: {}", updateAverage);
    }

    /**
     * Front map that get checks before the store; each write puts the same object here.
     */
    private final SoftCache<String, ArFileImpl> pathToImpl = new SoftCache<>();

    private final EHTwoLayerCacheStrategy<String, ArFileImpl> ehCache;
    /**
     * Incremented by the callback handed to the two-layer store in createEHTwoLayerCacheStrategy.
     */
    private final AtomicLong heapEvictionCount = new AtomicLong();

    private ArFileCache() {
        log.debug(">> Create ArFileCache");
        ehCache = createEHTwoLayerCacheStrategy("arFileCache");

    }

    public long getHeapEvictionCount() {
       return heapEvictionCount.get();
    }

    private CacheStrategy<String, ArFileImpl> createEHCacheStrategy(String cacheName) {
        return new EHCacheStrategy<>(String.class, ArFileImpl.class, cacheName, Configuration.getInstance().getCacheArFileNumOfHeapEntities());
     }

    @SuppressWarnings("unused")
    private CacheStrategy<String, ArFileImpl> createSimpleSoftReferenceCacheStrategy(String cacheName) {
        return new SimpleSoftReferenceCacheStrategy<>();
    }

    private EHTwoLayerCacheStrategy<String, ArFileImpl> createEHTwoLayerCacheStrategy(String cacheName) {
        return new EHTwoLayerCacheStrategy<>(
                String.class,
                ArFileImpl.class,
                cacheName,
                Configuration.getInstance().getCacheArFileNumOfHeapEntities(),
                Configuration.getInstance().getCacheArFileMaxHeapVolume(), () -> heapEvictionCount.addAndGet(1));
    }

    public void update(ArFile arFile) {
        long start = System.currentTimeMillis();
        // put and updateNodes call this while already holding the lock for the path; Java monitors
        // are reentrant, so entering the same monitor again does not block.
        synchronized (FastStringSyncer.getObjectToSynchronizeOn(arFile.getFilepath())) {
            assert (arFile instanceof ArFileImpl);
            String key = arFile.getFilepath();
            // The old entry is removed from the store before the new object is written, then the
            // same object goes into the front map so a later get returns it without touching the
            // store.
            ehCache.deleteKeys(Set.of(key));
            ehCache.put(key, (ArFileImpl) arFile);
            pathToImpl.put(key, (ArFileImpl) arFile);
        }
        updateAverage.add(System.currentTimeMillis() - start);
    }

    public void flush() {
        ehCache.flush();
    }

    public void updateNodes(ArFile arFile, ArNode... changedNodes) {
        synchronized (FastStringSyncer.getObjectToSynchronizeOn(arFile.getFilepath())) {
            assert (arFile instanceof ArFileImpl);
            assert (Arrays.stream(changedNodes).allMatch(node -> node instanceof ArNodeImpl));
            // Each changed node is merged into the file's node map first, so the copy that update
            // writes already holds the changes.
            for (ArNode node : changedNodes) {
                arFile.updateNodeMapWithChildren(node);
            }
            update(arFile);
        }
    }

    public void putParsedFileOnlyIfNotStored(ArFile arFile) {
        synchronized (FastStringSyncer.getObjectToSynchronizeOn(arFile.getFilepath())) {
            assert (arFile instanceof ArFileImpl);
            String filePath = arFile.getFilepath();
            // The check and the put run under the same per-path lock, so no other writer that uses
            // this lock can store the path between them.
            if (!ehCache.contains(filePath)) {
                put(arFile);
            }
        }
    }

    public void put(ArFile arFile) {
        long start = System.currentTimeMillis();
        synchronized (FastStringSyncer.getObjectToSynchronizeOn(arFile.getFilepath())) {
            assert (arFile instanceof ArFileImpl);
            // The node id map is rebuilt before storing, unlike update, which stores the object as
            // it is.
            arFile.reCalculateNodeIdMap();
            update(arFile);
        }
        putAverage.add(System.currentTimeMillis() - start);
    }

    public boolean contains(String filepath) {
        long start = System.currentTimeMillis();
        boolean result = ehCache.contains(filepath);
        containsAverage.add(System.currentTimeMillis() - start);
        return result;
    }

    public ArFileImpl get(String filepath) {
        long start = System.currentTimeMillis();
        ArFileImpl impl = pathToImpl.getOrNull(filepath);

        if (null != impl) {
            getAverage.add(System.currentTimeMillis() - start);
            return impl;

        }

        ArFileImpl result;
        synchronized (FastStringSyncer.getObjectToSynchronizeOn(filepath)) {
            result = ehCache.get(filepath);
            // The store's result goes into the front map even when it is null for an unknown path.
            pathToImpl.put(filepath, result);
            getAverage.add(System.currentTimeMillis() - start);
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        log.debug("<< Close ArFileCache");
        // flush runs before the store is closed, and closeQuietly swallows any IOException from
        // closing.
        flush();
        IOUtils.closeQuietly(ehCache);
    }

    public Set<String> getAllKeys() {
        return ehCache.getAllKeys();
    }

    public void clear() {
        // Keys are read before the store is cleared, because afterwards getAllKeys would return
        // none to null out in the front map.
        for (String key : ehCache.getAllKeys()) {
            pathToImpl.put(key, null);
        }
        ehCache.clear();
    }

    public void logCacheStats() {
        ehCache.logCacheStats();
    }
}
