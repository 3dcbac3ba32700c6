/*
 * Routes state lookups and stores to one of two caches by CacheStateType. The generic V only casts
 * returned states.
 */
package io.mend.analysis.utils.cache.state;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.solver.impl.dto.CacheStateIndex;

import java.io.Closeable;
import java.io.Serializable;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StateCacheManager<V extends Serializable> implements Closeable {

    public static void logTimeStats() {
        StateCacheImpl.logTimeStats();
    }

    private final StateCache localCache;
    private final StateCache allBatchesCache;
    private final boolean allBatchesCachingEnabled;

    /* package */ StateCacheManager(StateCache localCache, StateCache allBatchesCache, boolean allBatchesCacheEnabled) {
        this.localCache = localCache;
        this.allBatchesCache = allBatchesCache;
        allBatchesCachingEnabled = allBatchesCacheEnabled;
    }

    public AnalysisState<V> getStateOrNull(CacheStateIndex index) {
        // The index carries its own cache type, so the lookup goes through the same routing rule
        // that putState used.
        final StateCache cache = getCacheByType(index.getCacheType());
        return (AnalysisState<V>) cache.getStateOrNull(index);
    }

    public CacheStateIndex getIndexOrNull(AnalysisState<V> state, CacheStateIndex.CacheStateType cacheType) {
        final StateCache cache = getCacheByType(cacheType);
        return cache.getIndexOrNull(state);
    }

    public CacheStateIndex putState(AnalysisState<V> state, CacheStateIndex.CacheStateType cacheType) {
        final StateCache cache = getCacheByType(cacheType);
        return cache.putState(state);
    }

    /**
     * An ALL_BATCHES request reaches the shared cache only when the flag is on. With the flag off,
     * it falls through to the local cache, so puts and gets of that type stay consistent there.
     */
    private StateCache getCacheByType(CacheStateIndex.CacheStateType cacheType) {
        if (cacheType == CacheStateIndex.CacheStateType.ALL_BATCHES && allBatchesCachingEnabled) {
            return allBatchesCache;
        }
        return localCache;
    }

    public long size() {
        // Sums both caches whether or not all-batches caching is enabled.
        return localCache.size() + allBatchesCache.size();
    }

    @Override
    public void close() {
        // Only the local cache is closed; the all-batches cache taken from the project state cache
        // stays open.
        localCache.close();
    }
}
