/*
 * Common contract for key-value caches that can be queried, filled, listed, cleared and closed;
 * stats logging and flushing do nothing by default.
 */
package io.mend.analysis.utils.cache;

import java.io.Closeable;
import java.util.Set;

public interface CacheStrategy<K, V> extends Closeable {

    boolean contains(K key);

    V get(K key);

    void put(K key, V value);

    long size();

    Set<K> getAllKeys();

    void deleteKeys(Set<K> keys);

    void clear();

    boolean isAvailable();

    default void logCacheStats() {};
    default void flush() {};
}
