/*
 * Keeps each value behind a SoftReference in a HashMap with no locking, so the collector may
 * reclaim values while their keys stay mapped; close does nothing.
 */
package io.mend.analysis.utils.cache;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SimpleSoftReferenceCacheStrategy<K, V> implements CacheStrategy<K, V> {

    private final Map<K, SoftReference<V>> cache;

    public SimpleSoftReferenceCacheStrategy() {
        cache = new HashMap<>();
    }

    @Override
    public boolean contains(K key) {
        SoftReference<V> sr = cache.get(key);
        // A reclaimed value makes this false even though the key remains, and size and getAllKeys
        // still count that key.
        return (sr != null) && (sr.get() != null);
    }

    @Override
    public V get(K key) {
        SoftReference<V> sr = cache.get(key);
        return (sr != null) ? sr.get() : null;
    }

    @Override
    public void put(K key, V value) {
        cache.put(key, new SoftReference<>(value));
    }

    @Override
    public long size() {
        return cache.size();
    }

    @Override
    public Set<K> getAllKeys() {
        // Returns the map's live key view, so removing a key from it removes the entry.
        return cache.keySet();
    }

    @Override
    public void deleteKeys(Set<K> keysToDelete) {
        for(K k : keysToDelete) {
            cache.remove(k);
        }

    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void close() throws IOException {
        // do nothing
    }

    @Override
    public void clear() {
        cache.clear();
    }
}
