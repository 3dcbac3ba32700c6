package io.mend.analysis.utils.cache.state;

import io.mend.analysis.solver.impl.dto.CacheStateIndex;
import io.mend.analysis.utils.Configuration;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Per-thread state cache; instances are reused across requests on the same thread and emptied on
 * each reuse.
 */
@Slf4j
public class LocalStateCache extends StateCacheImpl {

    /**
     * Each thread owns its own name-to-cache map, so no locking is needed around it.
     */
    private static final ThreadLocal<Map<String, LocalStateCache>> threadLocalCacheNameToCache = new ThreadLocal<>();

    // create (or reset existing) cache
    // reseting here means that between two requests the caches are always empty
    public static LocalStateCache getOrCreateForCurrentThread(String cacheName, Runnable heapEvictionCallback) {
        Map<String, LocalStateCache> cacheNameToCache = threadLocalCacheNameToCache.get();
        if (null == cacheNameToCache) {
            cacheNameToCache = new HashMap<>();
            threadLocalCacheNameToCache.set(cacheNameToCache);
        }
        LocalStateCache result = cacheNameToCache.get(cacheName);
        // A cached instance whose backing store is no longer available is replaced rather than
        // reused.
        if (null != result && result.ehCache.isAvailable()) {
            // Cleared before the disk check, so even a cache that will be replaced starts empty.
            result.clear();
            // Replace the cache with a new one once the free disk space falls below the configured threshold
            if(shouldCacheBeClosed()) {
                try {
                    result.ehCache.close();
                } catch (IOException e) {
                    // A failed close is only logged; the cache is replaced anyway, so the old file
                    // may remain on disk.
                    log.warn("Failed to close cache named: {}", cacheName, e);
                }
                result = new LocalStateCache(cacheName, heapEvictionCallback);
                cacheNameToCache.put(cacheName, result);
            }
        } else {
            result = new LocalStateCache(cacheName, heapEvictionCallback);
            cacheNameToCache.put(cacheName, result);
        }
        return result;
    }

    /**
     * Returns true only when the low-disk feature is enabled and the store holding the cache
     * directory has usable space under the byte threshold or under the percent threshold. Any
     * failure to read the store yields false.
     */
    public static boolean shouldCacheBeClosed() {
        boolean result = false;
        // Check if the flag is enabled
        if(Configuration.getInstance().isCacheCloseOnLowDisk()){
            Path cachePath = Path.of(Configuration.getInstance().getCacheDir());
            // Iterate over the root directories of the default file system
            Iterable<Path> rootDirs = FileSystems.getDefault().getRootDirectories();
            // Only the first root that prefixes the cache path is examined, because of the break
            // below; a relative cache directory matches no root and the result stays false.
            for (Path rootDir : rootDirs) {
                // Check if cache path is part of this basePath
                if (cachePath.startsWith(rootDir)) {
                    try {
                        // Get FileStore for the root path
                        FileStore fileStore = Files.getFileStore(rootDir);
                        // Get the total size of the drive
                        long totalSpace = fileStore.getTotalSpace();
                        // Get the usable size of the drive
                        long usableSpace = fileStore.getUsableSpace();
                        // Get the usable percentage of the drive
                        long usablePercent = usableSpace * 100 / totalSpace;
                        // Get drive size threshold
                        long thresholdSizeBytes = Configuration.getInstance().getCacheCloseOnLowDiskThresholdBytes();
                        // Get drive percent threshold
                        long thresholdPercent = Configuration.getInstance().getCacheCloseOnLowDiskThresholdPercent();

                        if(usableSpace < thresholdSizeBytes || usablePercent < thresholdPercent) {
                            log.info("Cache will be closed due to low disk space. A new cache file will be created instead. Drive:{}", rootDir);
                            log.info("Total space: {} bytes",totalSpace );
                            log.info("Usable space: {} bytes",usableSpace );
                            log.info("Usable percent: {}%",usablePercent );
                            log.info("Threshold size: {} bytes",thresholdSizeBytes );
                            log.info("Threshold percent: {}%",thresholdPercent );
                            result = true;
                        }
                    } catch (Exception ex) {
                        // Logs the raw figures so the failure can be diagnosed; that call catches
                        // its own exceptions.
                        logStateCacheDataIfNeeded();
                        log.error("Problem determining disk capacity for root dir {}. Cache file will not be deleted", rootDir, ex);
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Logs the data {@link #shouldCacheBeClosed()} uses to determine if the cache file must be closed because of low disk space.
     */
    public static void logStateCacheDataIfNeeded() {
        // Check if the flag is enabled
        if(Configuration.getInstance().isCacheCloseOnLowDisk()){
            Path cachePath = Path.of(Configuration.getInstance().getCacheDir());
            // Iterate over the root directories of the default file system
            Iterable<Path> rootDirs = FileSystems.getDefault().getRootDirectories();
            for (Path rootDir : rootDirs) {
                // Check if cache path is part of this basePath
                if (cachePath.startsWith(rootDir)) {
                    try {
                        // Get FileStore for the root path
                        FileStore fileStore = Files.getFileStore(rootDir);
                        // Get the total size of the drive
                        long totalSpace = fileStore.getTotalSpace();

                        log.info("totalSpace: {}", totalSpace);
                        // Get the usable size of the drive
                        long usableSpace = fileStore.getUsableSpace();

                        log.info("usableSpace: {}", usableSpace);

                        // Same rounded-down percentage as in shouldCacheBeClosed, so the logged
                        // numbers match the decision.
                        long usablePercent = usableSpace * 100 / totalSpace;

                        log.info("usablePercent: {}", usablePercent);

                        long thresholdSizeBytes = Configuration.getInstance().getCacheCloseOnLowDiskThresholdBytes();

                        log.info("thresholdSizeBytes: {}", thresholdSizeBytes);

                        long thresholdPercent = Configuration.getInstance().getCacheCloseOnLowDiskThresholdPercent();

                        log.info("thresholdPercent: {}", thresholdPercent);

                    } catch (Exception ex) {
                        log.error("Problem determining disk capacity for root dir {}. Cache file will not be deleted", rootDir, ex);
                    }
                    break;
                }
            }
        }
    }

    public LocalStateCache(String baseCacheName, Runnable heapEvictionCallback) {
        super(baseCacheName, heapEvictionCallback);
    }

    @Override
    protected CacheStateIndex.CacheStateType getCacheType() {
        return CacheStateIndex.CacheStateType.LOCAL;
    }
}
