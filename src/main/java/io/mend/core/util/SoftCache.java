package io.mend.core.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Values are held softly, so the collector may drop them under memory pressure and getOrNull then
 * returns null for a key that was put.
 */
public class SoftCache<K, V> {
  private final HashMap<K, SoftReferenceStoringMapKey<K, V>> map = new HashMap<>();
  private final ReferenceQueue<V> referenceQueue = new ReferenceQueue<>();

  public V getOrNull(K key) {
    // Stale entries are purged on every access, not by a background thread.
    cleanReferenceQueue();
    SoftReferenceStoringMapKey<K, V> ref;
    synchronized (this) {
      ref = map.get(key);
    }
    if (null == ref) {
      return null;
    }
    // Read outside the lock; the value may already have been collected, which yields null.
    return ref.get();
  }

  public void put(K key, V value) {
    cleanReferenceQueue();
    // String keys are canonified so that equal key strings held by many entries share one
    // instance.
    if (key instanceof String stringKey) {
      // noinspection unchecked
      key = (K) StringCanonifier.get(stringKey);
    }
    synchronized (this) {
      // Replacing a key leaves the old reference behind; it may still be enqueued later and is
      // handled in cleanReferenceQueue.
      map.put(key, new SoftReferenceStoringMapKey<>(key, value, referenceQueue));
    }
  }

  private void cleanReferenceQueue() {
    ArrayList<SoftReferenceStoringMapKey<K, V>> toBeRemoved = new ArrayList<>();

    // this loop will end when the referenceQueue is empty
    SoftReferenceStoringMapKey<K, V> ref;
    // Polling happens outside the lock so the map is locked only when there is something to
    // remove.
    while (null != (ref = (SoftReferenceStoringMapKey<K, V>) referenceQueue.poll())) {
      toBeRemoved.add(ref);
    }

    if (toBeRemoved.isEmpty()) {
      return;
    }

    synchronized (this) {
      toBeRemoved.forEach(polledRef -> {
        SoftReferenceStoringMapKey<K, V> currentRef = map.get(polledRef.key);
        // Identity comparison keeps a newer mapping for the same key from being removed by a stale
        // reference.
        if (currentRef == polledRef) {
          //the GC has collected the value behind this reference
          //if this is still the current mapping for this entry we can remove it now
          map.remove(polledRef.key);
        } else {
          //the GC has collected the value belonging to an old mapping (that has also been GC'ed)
          //the current mapping (if any) is a different one (for a different value object) and we must not remove that one
        }
      });
    }
  }

  public synchronized void clear() {
    map.clear();
  }

  private static class SoftReferenceStoringMapKey<K, V> extends SoftReference<V> {
    /**
     * The key is kept so the entry can be found in the map once the value is gone.
     */
    private K key;

    public SoftReferenceStoringMapKey(K key, V value, ReferenceQueue<V> queue) {
      super(value, queue);
      this.key = key;
    }
  }
}
