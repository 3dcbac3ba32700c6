package io.mend.core.util;

import java.lang.ref.SoftReference;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A least recently used cache whose values are held by soft references.
 *
 * @param <T> is the object type of the cache. The cached items are only the
 * 	 values. They should all have the same type (or a subtype of T).
 */
public class AstFilesCache<T> {
    private final int capacity; // maximum number of elements in the cache
    private final Map<String, SoftReference<T>> map = new HashMap<>(); // the actual cache
    private final Deque<String> queue = new LinkedList<>(); // the queue to keep track of the order of elements

    public AstFilesCache(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Only a hit reorders the queue. A hit whose referent was collected still counts as recent,
     * but returns null.
     */
    public synchronized T get(String key) {
        SoftReference<T> value = this.map.get(key);
        if (value != null) {
            // move the key to the front of the queue to indicate that it was recently used
            this.queue.remove(key);
            this.queue.addFirst(key);
        }
		// The result is null both when the key is absent and when the soft reference was cleared.
		return null != value ? value.get() : null;
    }

    public synchronized void put(String key, T value) {
        // Replacing an existing key never evicts, so the size stays at most capacity. queue.remove
        // is linear in the number of entries.
        if (this.map.containsKey(key)) {
            // if the key already exists, remove it from the queue to update its position
            this.queue.remove(key);
        } else if (this.queue.size() == this.capacity) {
            // if the cache is full, remove the least recently used key (the last element in the queue)
            String oldestKey = this.queue.removeLast();
            // The evicted entry is the tail of the queue, that is, the least recently got or put.
            this.map.remove(oldestKey);
        }
        // add the key-value pair to the cache and queue
        this.queue.addFirst(key);
		// values are held softly, so the garbage collector may reclaim them
        this.map.put(key, new SoftReference<T>(value));
    }
}
