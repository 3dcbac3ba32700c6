package io.mend.analysis.utils.cache.state;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.solver.impl.dto.CacheStateIndex;
import io.mend.analysis.utils.Configuration;
import io.mend.analysis.utils.cache.AtomicAverage;
import io.mend.analysis.utils.cache.CacheStrategy;
import io.mend.analysis.utils.cache.EHTwoLayerCacheStrategy;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.antlr.v4.runtime.misc.MultiMap;
import org.apache.commons.io.IOUtils;

/**
 * Interning cache. Equal states get the same index. A state is removed from the backing store only
 * once its index is no longer strongly reachable. Instances are not thread-safe;
 * AllBatchesStateCache adds locking.
 */
@Slf4j
public abstract class StateCacheImpl implements StateCache {

    private static final AtomicAverage getAverage = new AtomicAverage();
    private static final AtomicAverage putAverage = new AtomicAverage();

    public static void logTimeStats() {
        log.info(">> Time stats StateCache - get: {}", getAverage);
        log.info(">> Time stats StateCache - put: {}", putAverage);
    }

    /**
     * Shared counter that gives every cache instance a unique name suffix, e.g. "WildCard_3".
     */
    private final static AtomicInteger cacheNumber = new AtomicInteger();
    protected final CacheStrategy<Integer, AnalysisState<?>> ehCache;
    private final String cacheName;
    // Mapping from the index of an analysis state (an Integer) to a soft reference to the analysis state.
    // These soft references help keeping states in memory as long as there is enough memory available to do that.
    // Once memory is running low, they are garbage collected and put in the reference queue, from which they can be removed via cleanReferenceQueues()
    protected final Map<Integer, SoftReferenceToAnalysisState> softReferences = new HashMap<>();
    // Soft reference queue, once the referenced analysis state is collected, the reference ends up here
    private final ReferenceQueue<AnalysisState<?>> softReferenceQueue = new ReferenceQueue<>();
    // Mapping of the hash code of an analysis state to a weak reference to the index of that analysis state.
    // Weak references are used here, so that indices which are no longer referenced elsewhere can be removed together with their states.
    // Like the soft references to analysis states, once a weak reference to an index gets collected, it is put in the reference queue below.
    private final MultiMap<Integer, WeakReferenceToCacheStateIndex> hashToStateIndices = new MultiMap<>();
    // Weak reference queue, once the referenced index becomes weakly reachable, the reference ends up here
    private final ReferenceQueue<CacheStateIndex> cacheStateIndexReferenceQueue = new ReferenceQueue<>();

    public StateCacheImpl(String baseCacheName) {
        this(baseCacheName, () -> {});
    }

    public StateCacheImpl(String baseCacheName, Runnable heapEvictionCallback) {
        final int index = cacheNumber.incrementAndGet();
        cacheName = baseCacheName + "_" + index;
        log.debug(">> Create StateCache: {}", cacheName);
        ehCache = createEHTwoLayerCacheStrategy(cacheName, heapEvictionCallback);
    }

    private CacheStrategy<Integer, AnalysisState<?>> createEHTwoLayerCacheStrategy(String cacheName, Runnable heapEvictionCallback) {
        return new EHTwoLayerCacheStrategy<>(Integer.class, (Class<AnalysisState<?>>) (Class<?>) AnalysisState.class, cacheName,
                Configuration.getInstance().getCacheStateNumOfHeapEntities(),
                Configuration.getInstance().getCacheStateMaxHeapVolume(),
                heapEvictionCallback);
    }

    public void clear() {
        hashToStateIndices.clear();
        softReferences.clear();
        if (ehCache.isAvailable()) {
            ehCache.clear();
        }
    }

    @Override
    public AnalysisState<?> getStateOrNull(CacheStateIndex index) {
        // clean up all the references in the queue.
        cleanReferenceQueues();

        // Null means the backing store no longer holds the state even though a caller still holds
        // its index.
        final AnalysisState<?> analysisState = lookupState(index);
        if (analysisState != null) {
            return analysisState;
        }
        log.warn("State for state index {} vanished in cache {}", index, cacheName);
        return null;
    }

    @Override
    public CacheStateIndex getIndexOrNull(AnalysisState<?> stateToLookUp) {
        // clean up all the references in the queue.
        cleanReferenceQueues();

        // Hash codes can collide, so every candidate is confirmed with equals against the stored
        // state.
        final List<WeakReferenceToCacheStateIndex> stateIndices = hashToStateIndices.get(stateToLookUp.hashCode());
        if (stateIndices != null && !stateIndices.isEmpty()) {
            for (WeakReferenceToCacheStateIndex indexRef: stateIndices) {
                // Cleared references are skipped here; their entries are removed later when the
                // queue is drained.
                final CacheStateIndex stateIndexOrNull = indexRef.get();
                if (null != stateIndexOrNull) {
                    final AnalysisState<?> stateFromCache = lookupState(stateIndexOrNull);
                    if (Objects.equals(stateFromCache, stateToLookUp)) {
                        return stateIndexOrNull;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public CacheStateIndex putState(AnalysisState<?> state) {
        final long start = System.currentTimeMillis();

        // do we have this state or not?
        // - we do have this state
        //   --> return the index of the state
        // - we do not have this state
        //   --> store it and return its index
        cleanReferenceQueues();

        // Keeps states unique: an equal state that is already stored returns its existing index
        // and nothing new is stored.
        CacheStateIndex result = getIndexOrNull(state);
        if (result == null) {
            // state is new, so we need to store it
            result = CacheStateIndex.mk(getCacheType());
            final int stateHashCode = state.hashCode();
            // The weak reference is created before the state is stored, so it carries the hash
            // needed to remove the entry once the index is collected.
            final WeakReferenceToCacheStateIndex ref = new WeakReferenceToCacheStateIndex(result, cacheStateIndexReferenceQueue, stateHashCode);
            ehCache.put(result.getIndex(), state);
            softReferences.put(result.getIndex(), new SoftReferenceToAnalysisState(state, softReferenceQueue, result.getIndex()));
            hashToStateIndices.map(stateHashCode, ref);
        }
        putAverage.add(System.currentTimeMillis() - start);
        return result;
    }

    @Override
    public long size() {
        return ehCache.size();
    }

    @Override
    public void close() {
        log.debug("<< Close cache: {}", cacheName);
        IOUtils.closeQuietly(ehCache);
    }

    protected abstract CacheStateIndex.CacheStateType getCacheType();
    protected AnalysisState<?> getStateFromCache(int index) {
        final AnalysisState<?> result = ehCache.get(index);
        // Re-caches the state loaded from the backing store in a fresh soft reference so the next
        // lookup avoids the store. The result may be null.
        softReferences.put(index, new SoftReferenceToAnalysisState(result, softReferenceQueue, index));
        return result;
    }

    protected void deleteFromCache(int index) {
        ehCache.deleteKeys(Set.of(index));
    }

    private AnalysisState<?> lookupState(CacheStateIndex cacheStateIndex) {
        final long start = System.currentTimeMillis();

        final SoftReferenceToAnalysisState softRef = softReferences.get(cacheStateIndex.getIndex());
        if (null != softRef) {
            final AnalysisState<?> result = softRef.get();
            if (null != result) {
                getAverage.add(System.currentTimeMillis() - start);
                return result;
            }
        }
        final AnalysisState<?> state = getStateFromCache(cacheStateIndex.getIndex());
        getAverage.add(System.currentTimeMillis() - start);
        return state;
    }

    /**
     * Runs on every public call. Collected indices delete their state from the backing store and
     * from the hash map. Collected soft references only drop the in-memory shortcut; the state
     * stays in the backing store.
     */
    private void cleanReferenceQueues() {
        WeakReferenceToCacheStateIndex ref;
        while(null != (ref = (WeakReferenceToCacheStateIndex) cacheStateIndexReferenceQueue.poll())) {
            deleteFromCache(ref.index);
            final List<WeakReferenceToCacheStateIndex> values = hashToStateIndices.get(ref.stateHashCode);
            if (null != values) {
                // Removes this exact reference object; WeakReference uses identity equality, so
                // other indices with the same hash stay.
                values.remove(ref);
                if (values.isEmpty()) {
                    hashToStateIndices.remove(ref.stateHashCode);
                }
            }
        }

        SoftReferenceToAnalysisState softRef;
        while(null != (softRef = (SoftReferenceToAnalysisState) softReferenceQueue.poll())) {
            softReferences.remove(softRef.index);
        }
    }

    private static class SoftReferenceToAnalysisState extends SoftReference<AnalysisState<?>> {
        private final int index;
        public SoftReferenceToAnalysisState(AnalysisState<?> referent, ReferenceQueue<? super AnalysisState<?>> q, int index) {
            super(referent, q);
            this.index = index;
        }
    }

    private static class WeakReferenceToCacheStateIndex extends WeakReference<CacheStateIndex> {
        /**
         * The index is copied here because the referent is already gone when the reference is
         * taken from the queue.
         */
        private final int index;
        private final int stateHashCode;
        public WeakReferenceToCacheStateIndex(CacheStateIndex referent, ReferenceQueue<? super CacheStateIndex> q, int stateHashCode) {
            super(referent, q);
            this.index = referent.getIndex();
            this.stateHashCode = stateHashCode;
        }
    }
}
