/*
 * Wraps one Ehcache cache as a CacheStrategy and registers it with the shared EHCacheManager under
 * the given id plus _cache. The cache keeps a bounded number of entries on heap, spills to a
 * persistent disk tier with no practical byte limit, and its entries never expire. Lookups, writes
 * and deletions go straight to the Ehcache instance, while size and the stats logging read the
 * manager's statistics service by cache name.
 */
package io.mend.analysis.utils.cache;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashSet;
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

@Slf4j
public class EHCacheStrategy<K, V> implements CacheStrategy<K, V>, Closeable {

    private final Class<K> keyClass;
    private final Class<V> valueClass;

    private final EHCacheManager cacheManager;

    private static final String CACHE_NAME_SUFFIX = "_cache";
    private final String cacheName;
    private final Ehcache<K, V> ehCache;

    private final long heapNumberOfEntries;

    @SuppressWarnings("unchecked")
    public EHCacheStrategy(Class<K> keyClass, Class<V> valueClass, String cacheId, long heapNumberOfEntries) {
        this.keyClass = keyClass;
        this.valueClass = valueClass;
        cacheManager = EHCacheManager.getInstance();
        this.heapNumberOfEntries = heapNumberOfEntries;
        this.cacheName = cacheId + CACHE_NAME_SUFFIX;
        CacheConfiguration<K, V> cacheConfiguration = createCacheConfiguration();
        // createCache throws if the name is already registered, so each cacheId can back only one
        // live strategy at a time.
        cacheManager.addCache(cacheName, cacheConfiguration);
        ehCache = (Ehcache<K, V>) cacheManager.getCache(cacheName, keyClass, valueClass);
    }

    @Override
    public boolean contains(K key) {
        return getCache().containsKey(key);
    }

    @Override
    public V get(K key) {
        return getCache().get(key);
    }

    @Override
    public void put(K key, V value) {
        getCache().put(key, value);
    }

    private CacheConfiguration<K, V> createCacheConfiguration() {
        log.debug(">> Create EHCacheStrategy: {}", cacheName);
        ResourcePoolsBuilder resourcePoolsBuilder = ResourcePoolsBuilder.newResourcePoolsBuilder();
        // Heap holds at most heapNumberOfEntries entries, for example 1000, and the disk tier
        // allows Long.MAX_VALUE bytes, with its last argument making it persistent.
        resourcePoolsBuilder = ResourcePoolsBuilder.heap(heapNumberOfEntries).disk(Long.MAX_VALUE, MemoryUnit.B, true);

        // The throwing resilience strategy passes store failures on to the caller instead of
        // turning them into misses or silently dropped writes.
        CacheConfigurationBuilder<K, V> cacheConfigurationBuilder =
                CacheConfigurationBuilder.newCacheConfigurationBuilder(keyClass, valueClass, resourcePoolsBuilder)
                        .withExpiry(ExpiryPolicyBuilder.noExpiration())
                        .withResilienceStrategy(new ThrowingResilienceStrategy<K, V>());
        return cacheConfigurationBuilder.build();
    }

    public org.ehcache.Cache<K, V> getCache() {
        return ehCache;
    }

    @Override
    public void logCacheStats() {
        StatisticsService statisticsService = cacheManager.getStatisticsService();
        // Statistics are printed only when debug logging is on, even though they are written at
        // info level.
        if (statisticsService == null || !log.isDebugEnabled()) {
            return;
        }
        log.info("Stats for cache: {}", cacheName);
        log.info("======================");
        CacheStatistics ehCacheStat = statisticsService.getCacheStatistics(cacheName);
        logCacheStats(ehCacheStat);
        log.info("======================");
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

        // Each named tier is logged only if it appears in the statistics map; logTierStats skips a
        // missing tier through its null check.
        logTierStats(ehCacheStat, "OnHeap");
        logTierStats(ehCacheStat, "Disk");
    }

    private void logTierStats(CacheStatistics ehCacheStat, String tier) {
        TierStatistics stats = ehCacheStat.getTierStatistics().get(tier);
        if (stats != null) {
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
        // Reads the mapping count of the Disk tier from the statistics service rather than
        // iterating the cache.
        return cacheManager.getStatisticsService().getCacheStatistics(cacheName).getTierStatistics().get("Disk").getMappings();
    }

    @Override
    public Set<K> getAllKeys() {
        Set<K> result = new HashSet<>();
        // Iteration walks every entry, so the cost grows with the number of stored mappings.
        for (org.ehcache.Cache.Entry<K, V> entry : getCache()) {
            K k = entry.getKey();
            result.add(k);
        }
        return result;
    }

    @Override
    public void deleteKeys(Set<K> keysToDelete) {
        getCache().removeAll(keysToDelete);
    }

    @Override
    public void clear() {
        getCache().clear();
    }

    @Override
    public boolean isAvailable() {
        // True only while both the shared manager and this cache report AVAILABLE.
        return (cacheManager != null && cacheManager.isAvailable()) && (ehCache != null && ehCache.getStatus().equals(Status.AVAILABLE));
    }

    @Override
    public void close() throws IOException {
        log.debug("<< Close cache: {}", cacheName);
        // The manager is fetched again through getInstance, which builds a new one if it was
        // closed in the meantime.
        EHCacheManager.getInstance().removeCache(cacheName);
    }

}
