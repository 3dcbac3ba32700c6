/*
 * A state cache of the ALL_BATCHES type, named from a "WildCard" base with a counter suffix added
 * by the superclass. It is shared between threads. Each lookup and store takes a lock on the cache
 * object before calling the superclass. Every index returned by putState is also recorded in a
 * set.
 */
package io.mend.analysis.utils.cache.state;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.solver.impl.dto.CacheStateIndex;

import java.util.HashSet;
import java.util.Set;

public class AllBatchesStateCache extends StateCacheImpl {

    public AllBatchesStateCache() {
        super("WildCard");
    }

    /**
     * The superclass tracks indices only through weak references, so holding each returned index
     * here keeps its state from being purged until clear runs.
     */
    private final Set<CacheStateIndex> cacheStateIndices = new HashSet<>();

    @Override
    protected CacheStateIndex.CacheStateType getCacheType() {
        return CacheStateIndex.CacheStateType.ALL_BATCHES;
    }

    /**
     * Coarse synchronization on the whole cache, since it is shared between threads.
     */
    @Override
    public CacheStateIndex putState(AnalysisState<?> state) {
        synchronized (this) {
            final CacheStateIndex result = super.putState(state);
            cacheStateIndices.add(result);
            return result;
        }
    }

    @Override
    public CacheStateIndex getIndexOrNull(AnalysisState<?> stateToLookUp) {
        synchronized (this) {
            return super.getIndexOrNull(stateToLookUp);
        }
    }

    @Override
    public AnalysisState<?> getStateOrNull(CacheStateIndex index) {
        synchronized (this) {
            return super.getStateOrNull(index);
        }
    }

    @Override
    public void clear() {
        // Drops the held indices together with the superclass maps and backing store.
        cacheStateIndices.clear();
        super.clear();
    }
}
