/*
 * Stores values in two tiers: an in-memory HeapBasedCache bounded by entry count and volume, and
 * an Ehcache disk cache registered with the shared EHCacheManager under the given name plus a
 * suffix. Writes go to the heap and to keySet, which contains and getAllKeys read. The disk tier
 * is filled only through the heap's callback or flush. Reads try the heap first, then the disk,
 * copying disk hits back into the heap. A static registry of open instances lets
 * logAllCacheStatistics reach every cache until close deregisters it.
 */
package io.mend.analysis.utils.cache;

import io.mend.analysis.utils.Configuration;
import io.mend.core.util.HeapBasedCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.ehcache.Cache;
import org.ehcache.Status;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.core.Ehcache;
import org.ehcache.core.internal.resilience.ThrowingResilienceStrategy;
import org.ehcache.core.spi.service.StatisticsService;
import org.ehcache.core.statistics.CacheStatistics;
import org.ehcache.core.statistics.TierStatistics;
import org.ehcache.event.CacheEvent;
import org.ehcache.event.CacheEventListener;

@Slf4j
public class EHTwoLayerCacheStrategy<K, V> implements CacheStrategy<K, V> {

    /**
     * Guarded by synchronizing on the list itself; the constructor adds each new instance and
     * close removes it.
     */
    private static final List<EHTwoLayerCacheStrategy<?, ?>> nonClosedInstances = new ArrayList<>();

    private static final String HEAP_CACHE_NAME_SUFFIX = "_heap";
    private static final String DISK_CACHE_NAME_SUFFIX = "_disk";

    private final Class<K> keyClass;
    private final Class<V> valueClass;

    /**
     * Record of every stored key, and also the lock that makes multi-step updates across both
     * tiers appear atomic to contains, getAllKeys and each other.
     */
    private final Set<K> keySet;

    private final EHCacheManager cacheManager;
    private final String heapCacheName;
    private final String diskCacheName;
    private final Ehcache<K, V> diskCache;

    private final HeapBasedCache<K, V> heapBasedCache;
    private final Runnable heapEvictionListener;

    /**
     * Holding the registry lock keeps a concurrent construction or close from changing the list
     * during iteration.
     */
    static public void logAllCacheStatistics() {
        synchronized (nonClosedInstances) {
            for (EHTwoLayerCacheStrategy<?, ?> twoLayerCache : EHTwoLayerCacheStrategy.nonClosedInstances) {
                twoLayerCache.logCacheStats();
            }
        }
    }

    public EHTwoLayerCacheStrategy(Class<K> keyClass, Class<V> valueClass, String cacheName, int heapNumberOfEntries, long heapMaxVolume, Runnable heapEvictionListener) {
        log.debug(">> Create EHTwoLayerCacheStrategy: {}", cacheName);

        this.keyClass = keyClass;
        this.valueClass = valueClass;

        keySet = new HashSet<>();

        cacheManager = EHCacheManager.getInstance();
        this.heapEvictionListener = heapEvictionListener;

        heapCacheName = cacheName + EHTwoLayerCacheStrategy.HEAP_CACHE_NAME_SUFFIX;
        // HeapBasedCache receives a callback taking a key and value; it runs the caller's listener
        // and copies the pair to disk unless the disk already holds that key. It reads the disk
        // cache when called, not when created, so assigning diskCache below is enough.
        heapBasedCache = new HeapBasedCache<>(heapNumberOfEntries, heapMaxVolume, (K key, V oldValue) -> {
                    heapEvictionListener.run();
                    Cache<K, V> diskCache = getDiskCache();
                    if(!diskCache.containsKey(key)) {
                        diskCache.put(key, oldValue);
                    }
                }
                );

        diskCacheName = cacheName + EHTwoLayerCacheStrategy.DISK_CACHE_NAME_SUFFIX;
        CacheConfiguration<K,V> diskCacheConfiguration = createDiskCacheConfiguration();
        cacheManager.addCache(diskCacheName, diskCacheConfiguration);
        // Held as Ehcache rather than Cache so isAvailable can read its status.
        diskCache = (Ehcache<K, V>) cacheManager.getCache(diskCacheName, keyClass, valueClass);

        synchronized (nonClosedInstances) {
            nonClosedInstances.add(this);
        }
    }

    @Override
    public boolean contains(K key) {
        // Answers from keySet alone, without touching either tier.
        synchronized (keySet) {
            return keySet.contains(key);
        }
    }

    @Override
    public V get(K key) {
        // A null from either tier means absent, so a null value cannot be told apart from a
        // missing key. For a key held only on disk, the heap returns null, the disk returns v, and
        // v is put into the heap, which may push another pair out through the callback.
        V result = heapBasedCache.getOrNull(key);
        if(result == null) {
            result = getDiskCache().get(key);
            if(result != null) {
                heapBasedCache.put(key, result);
            }
        }
        return result;
    }

    @Override
    public void put(K key, V value) {
        // The key set and the heap are updated under one lock so that contains and getAllKeys
        // never see a key without its value. The disk is only written on eviction or flush; a key
        // stored before may have an older copy on disk, which is dropped so those write the new value.
        synchronized (keySet) {
            heapBasedCache.put(key, value);
            if (!keySet.add(key)) {
                getDiskCache().remove(key);
            }
        }
    }

    @Override
    public void flush() {
        log.debug(">> flush: {} -> {}", heapCacheName, diskCacheName);
        Cache<K, V> diskCache = getDiskCache();
        // Only keys missing from disk are copied; put drops a key's disk copy, so a value on disk
        // is never older than the one in the heap.
        heapBasedCache.forEachEntry((k, v) -> {
            if(! diskCache.containsKey(k)) {
                diskCache.put(k, v);
            }
        });
    }

    private CacheConfiguration<K,V> createDiskCacheConfiguration() {
        // Either diagnostic flag makes the disk store persistent. The pool is capped at
        // Long.MAX_VALUE bytes, entries never expire, and ThrowingResilienceStrategy makes store
        // failures surface as exceptions rather than being absorbed.
        boolean persistent = Configuration.getInstance().isDiagnosticScan() || Configuration.getInstance().isDiagnosticToolActivated();

        ResourcePoolsBuilder resourcePoolsBuilder = ResourcePoolsBuilder.newResourcePoolsBuilder()
                .disk(Long.MAX_VALUE, MemoryUnit.B, persistent);

        CacheConfigurationBuilder<K,V> builder =
                CacheConfigurationBuilder.newCacheConfigurationBuilder(keyClass, valueClass, resourcePoolsBuilder)
                    .withExpiry(ExpiryPolicyBuilder.noExpiration())
                    .withResilienceStrategy(new ThrowingResilienceStrategy<>());

        return builder.build();
    }

    @Override
    public void close() throws IOException {
        log.debug("<< Close caches: {} and {}", heapCacheName, diskCacheName);

        // With the diagnostic tool active, heap-only entries are written to disk before closing.
        if(Configuration.getInstance().isDiagnosticToolActivated()) {
            flush();
        }

        if(! Configuration.getInstance().isDiagnosticScan()) {     // do not free anything in diagnostic scan, must maintain cache for the next one.
            // Under the key lock so no put or get of keys interleaves with the teardown; removing
            // the cache from the manager discards it, unlike clear.
            synchronized (keySet) {
                heapBasedCache.clear();
                EHCacheManager.getInstance().removeCache(diskCacheName);
                keySet.clear();
            }
        }

        // Deregistered in every mode, even when a diagnostic scan keeps the caches.
        synchronized (nonClosedInstances) {
            nonClosedInstances.remove(this);
        }
    }

    /**
     * Non-static inner class, so it uses this instance's listener and disk cache: it runs the
     * listener, then writes the event's old value to disk whether or not the key is already there.
     */
    public class EvictedCacheListener implements CacheEventListener<K, V> {

        @Override
        public void onEvent(CacheEvent<? extends K, ? extends V> cacheEvent) {
            heapEvictionListener.run();
            getDiskCache().put(cacheEvent.getKey(), cacheEvent.getOldValue());
        }
    }

    private Cache<K, V> getDiskCache() {
        return diskCache;
    }

    @Override
    public void logCacheStats() {
        StatisticsService statisticsService = cacheManager.getStatisticsService();
        // Without a statistics service nothing is logged, including heap statistics.
        if(statisticsService == null) return;

        // Each section has its own try, so a failure reading heap statistics does not stop the
        // disk section; exceptions are discarded.
        try {
            HeapBasedCache.ICacheStatistics heapCacheStats = heapBasedCache.mkCacheStatistics();
            log.info("======================");
            log.info("Stats for cache: {}", heapCacheName);
            logCacheStats(heapCacheStats);
            log.info("======================");
            log.info("");
        } catch(Exception ignore) {}

        try {
            CacheStatistics diskCacheStats = statisticsService.getCacheStatistics(diskCacheName);
            log.info("======================");
            log.info("Stats for cache: {}", diskCacheName);
            logCacheStats(diskCacheStats);
            log.info("======================");
            log.info("");
        } catch(Exception ignore) {}
    }

    private void logCacheStats(HeapBasedCache.ICacheStatistics cacheStat) {
        log.info("evictions: {}", cacheStat.getCacheEvictions());
        log.info("gets: {}", cacheStat.getCacheGets());
        log.info("hits: {}", cacheStat.getCacheHits());
        log.info("misses: {}", cacheStat.getCacheMisses());
        log.info("hitPercentage: {}", cacheStat.getCacheHitPercentage());
        log.info("missPercentage: {}", cacheStat.getCacheMissPercentage());
        log.info("puts: {}", cacheStat.getCachePuts());
        log.info("elements: {}", cacheStat.getElementCount());
        log.info("total volume: {}", cacheStat.getTotalVolume());
        log.info("");
    }

    private void logCacheStats(CacheStatistics ehCacheStat) {
        log.info("expirations: {}", ehCacheStat.getCacheExpirations());
        log.info("evictions: {}", ehCacheStat.getCacheEvictions());
        log.info("gets: {}", ehCacheStat.getCacheGets());
        log.info("hits: {}", ehCacheStat.getCacheHits());
        log.info("misses: {}", ehCacheStat.getCacheMisses());
        log.info("hitPercentage: {}", ehCacheStat.getCacheHitPercentage());
        log.info("missPercentage: {}", ehCacheStat.getCacheMissPercentage());
        log.info("puts: {}", ehCacheStat.getCachePuts());
        log.info("removals: {}", ehCacheStat.getCacheRemovals());
        log.info("");

        // Tier statistics are looked up by name; a tier absent from the map is skipped.
        logTierStats(ehCacheStat, "OnHeap");
        logTierStats(ehCacheStat, "Disk");
    }

    private void logTierStats(CacheStatistics ehCacheStat, String tier) {
        TierStatistics stats = ehCacheStat.getTierStatistics().get(tier);
        if(stats != null) {
            log.info("Stats for tier: {}", tier);
            log.info("--------------------");
            logTierStats(stats);
            log.info("--------------------");
            log.info("");
        }
    }

    private void logTierStats(TierStatistics tierStats) {
        log.info("allocatedByteSize: {}", tierStats.getAllocatedByteSize());
        log.info("mappings: {}", tierStats.getMappings());
        log.info("evictions: {}", tierStats.getEvictions());
        log.info("expirations: {}", tierStats.getExpirations());
        log.info("hits: {}", tierStats.getHits());
        log.info("misses: {}", tierStats.getMisses());
        log.info("occupiedByteSize: {}", tierStats.getOccupiedByteSize());
        log.info("puts: {}", tierStats.getPuts());
        log.info("removals: {}", tierStats.getRemovals());
    }

    @Override
    public long size() {
        // Flushing first puts heap-only entries on disk, so the disk tier's mapping count covers
        // every stored value. This assumes statistics are enabled and the tier exists.
        flush();
        StatisticsService statisticsService = EHCacheManager.getInstance().getStatisticsService();
        TierStatistics diskStat = statisticsService.getCacheStatistics(diskCacheName).getTierStatistics().get("Disk");
        return diskStat.getMappings();
    }

    @Override
    public Set<K> getAllKeys() {
        synchronized (keySet) {
            // A copy taken under the lock is unmodifiable and unaffected by later puts or deletes.
            return Set.copyOf(keySet);
        }
    }

    @Override
    public void deleteKeys(Set<K> keysToDelete) {
        synchronized (keySet) {
            // If none of the keys were stored, neither tier is touched. Otherwise every given key
            // is removed from both tiers: for keys {a, b} with keySet {a}, removeAll returns true
            // and both a and b are removed from heap and disk.
            if(! keySet.removeAll(keysToDelete)) return;
            heapBasedCache.removeAll(keysToDelete);
            Cache<K, V> diskCache = getDiskCache();
            for(K key : keysToDelete) {
                diskCache.remove(key);
            }
        }
    }

    @Override
    public void clear() {
        // Empties all three, but the disk cache stays registered and usable, unlike after close.
        synchronized (keySet) {
            heapBasedCache.clear();
            getDiskCache().clear();
            keySet.clear();
        }
    }

    @Override
    public boolean isAvailable() {
        // Checks run in order, so the null tests guard the calls after them.
        return (cacheManager != null)
                && cacheManager.isAvailable()
                && diskCache != null
                && (diskCache.getStatus().equals(Status.AVAILABLE));
    }
}
