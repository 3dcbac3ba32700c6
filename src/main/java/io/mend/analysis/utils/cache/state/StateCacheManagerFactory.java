/*
 * Builds a StateCacheManager for the calling thread. It pairs this thread's local cache for the
 * value class with the project's all-batches cache and the all-batches configuration flag.
 */
package io.mend.analysis.utils.cache.state;

import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.utils.Configuration;

import java.io.Serializable;

public class StateCacheManagerFactory {

    private StateCacheManagerFactory() {
        // factory
    }

    /**
     * Delegates with a no-op heap eviction callback.
     */
    public static <V extends Serializable> StateCacheManager<V> getForCurrentThread(IProjectContext projectContext, Class<V> clazz) {
        return getForCurrentThread(projectContext, clazz, () -> {});
    }

    public static <V extends Serializable> StateCacheManager<V> getForCurrentThread(IProjectContext projectContext,
                                                                               Class<V> clazz,
                                                                               Runnable heapEvictionCallback) {
        // Keyed by the class name; an existing usable cache for this thread is cleared and
        // returned, otherwise a new one is created.
        final StateCache localCache = LocalStateCache.getOrCreateForCurrentThread(clazz.getName(), heapEvictionCallback);
        final StateCache staticCache = projectContext.getProjectStateCache().getAllBatchesStateCache();
        // The flag is read from configuration on every call.
        final boolean isAllBatchesEnabled = Configuration.getInstance().isAllBatchesCache();
        return new StateCacheManager<>(localCache, staticCache, isAllBatchesEnabled);
    }
}
