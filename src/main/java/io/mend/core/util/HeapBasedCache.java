package io.mend.core.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * This is a lru-cache fully based on a hashmap for the heap, and a simple linked list for the lru sorting.
 */

public class HeapBasedCache<K, V> {

  /**
   * Node of the doubly linked LRU list. Key and value are reused when an evicted node is recycled
   * for a new entry.
   */
  private static class LLElement<K, V> {
    private K key;
    private V value;
    private LLElement<K, V> prev;
    private LLElement<K, V> next;

    public LLElement(K key, V value) {
      this.key = key;
      this.value = value;
    }
  }

  /**
   * For implementors with knowledge about volume of the cached entries, they can make the
   * cache respect this volume requirement of heap size, if they
   * implement this interface and let the getVolume return the used heap space.
   */
  public interface IVolumeCarrier {
    long getVolume();
  }

  /**
   * This interface allows us to define functions that get called on cached entries, for example when
   * they get evicted. Clearing entries as result of the 'clear' call does not get forwarded.
   */
  public interface IEvictionNotifier<K, V> {
    void evicted(K key, V value);
  }

  public interface ICacheStatistics {
    long getCacheEvictions();

    long getCacheGets();

    long getCacheHits();

    long getCacheMisses();

    long getCachePuts();

    float getCacheHitPercentage();

    float getCacheMissPercentage();

    long getElementCount();

    long getTotalVolume();
  }


  private final LLElement<K, V> beforeFirst = new LLElement<>(null, null);
  private final LLElement<K, V> afterLast = new LLElement<>(null, null);
  // Sentinels of the lru-linked-list. The oldest element is beforeFirst.next, the newest afterLast.prev.

  // This map must be kept fully in sync with the lru-linked-list.
  // The first value in the pair is the volume of the cached element
  private final Map<K, Pair<Long, LLElement<K, V>>> cachedElements;
  private final int maxElemCount;
  private final long maxVolume;
  private final IEvictionNotifier<K, V> evictionHandler;
  private long getCount;
  private long missedCount;
  private long putCount;
  private long evictionCount;
  private long totalVolume;

  public HeapBasedCache(int maxElemCount, long maxVolume, IEvictionNotifier<K, V> evictionNotifier) {
    beforeFirst.next = afterLast;
    afterLast.prev = beforeFirst;
    cachedElements = new HashMap<>();
    this.maxElemCount = maxElemCount;
    this.maxVolume = maxVolume;
    this.evictionHandler = Objects.requireNonNull(evictionNotifier);
  }

  /**
   * Replacing a value for an existing key does not recompute its stored volume, so totalVolume
   * keeps the old volume.
   */
  public synchronized void put(K key, V value) {
    putCount++;

    Pair<Long, LLElement<K, V>> cachedOrNull = cachedElements.get(key);
    if (null != cachedOrNull) {
      LLElement<K, V> ll = cachedOrNull.second;
      ll.value = value;
      if (ll.next != afterLast) // only sort in when this element is not yet the last/newest one
      {
        removeFromLruList(ll);
        insertIntoLruListBeforeEnd(ll); // ensure newest element is last
      }
      return;
    }

    long newValueVolume = mkVolume(value);

    LLElement<K, V> newElement;

    // clean up, if appropriate
    int curSize = cachedElements.size();
    // Never evicts from an empty cache, so a single value larger than maxVolume is still stored.
    // Eviction happens only when a key is new.
    if ((0 != curSize) && (curSize >= maxElemCount || newValueVolume + totalVolume > maxVolume)) {
      evictionCount++;
      // The oldest node is reused for the new entry instead of allocating a fresh one.
      newElement = beforeFirst.next;
      removeFromLruList(newElement);
      Pair<Long, LLElement<K, V>> evictedFromCache = cachedElements.remove(newElement.key);
      totalVolume -= evictedFromCache.first;
      evictionHandler.evicted(newElement.key, newElement.value);

      newElement.key = key;
      newElement.value = value;

      //  possibly remove more items until volume constraints match again
      while (!cachedElements.isEmpty() && (newValueVolume + totalVolume > maxVolume)) {
        evictionCount++;
        LLElement<K, V> toBeRemoved = beforeFirst.next;
        removeFromLruList(toBeRemoved);
        Pair<Long, LLElement<K, V>> removedFromCache = cachedElements.remove(toBeRemoved.key);
        totalVolume -= removedFromCache.first;
        evictionHandler.evicted(toBeRemoved.key, toBeRemoved.value);
      }
    } else {
      // no cleanup needed. Just insert
      newElement = new LLElement<>(key, value);
    }

    // The map entry is added only after evictions, so the loop above can never evict the new key.
    cachedElements.put(key, Pair.of(newValueVolume, newElement));
    totalVolume += newValueVolume;

    // insert into lru list
    insertIntoLruListBeforeEnd(newElement);

  }

  /**
   * @return the cached value, or null if the key is not cached. A hit moves the element to the newest position.
   */
  public synchronized V getOrNull(K key) {
    getCount++;
    Pair<Long, LLElement<K, V>> cachedOrNull = cachedElements.get(key);
    if (null == cachedOrNull) {
      missedCount++;
      return null;
    } else {
      LLElement<K, V> ll = cachedOrNull.second;
      // Compares the node with the sentinel, which it never equals, so even the newest element is
      // unlinked and relinked; the result is the same.
      if (ll != afterLast) {
        removeFromLruList(ll);
        insertIntoLruListBeforeEnd(ll); // make sure newest element is the last one
      }
      return ll.value;
    }
  }

  /**
   * Leaves elem's own links in place; callers relink it or drop it.
   */
  private void removeFromLruList(LLElement<K, V> elem) {
    elem.prev.next = elem.next;
    elem.next.prev = elem.prev;
  }

  // inserts last (sorted by oldness)
  private void insertIntoLruListBeforeEnd(LLElement<K, V> toBeInserted) {
    toBeInserted.next = afterLast;
    toBeInserted.prev = afterLast.prev;
    toBeInserted.prev.next = toBeInserted;
    afterLast.prev = toBeInserted;
  }

  /**
   * Counters are kept, and the eviction notifier is not called for cleared entries.
   */
  public synchronized void clear() {
    cachedElements.clear();
    totalVolume = 0;
    // clear linked lists
    beforeFirst.next = afterLast;
    afterLast.prev = beforeFirst;
  }

  /**
   * Removed entries are not reported to the eviction notifier and not counted as evictions.
   */
  public synchronized void removeAll(Set<K> keysToDelete) {
    for (K keyToDelete : keysToDelete) {
      Pair<Long, LLElement<K, V>> elem = cachedElements.remove(keyToDelete);
      if (null != elem) {
        totalVolume -= elem.first;
        removeFromLruList(elem.second);
      }
    }
  }

  /**
   * Values that do not carry a volume count as 0, so only maxElemCount limits them.
   */
  private static <V> long mkVolume(V value) {
    if (value instanceof IVolumeCarrier) {
      return ((IVolumeCarrier) value).getVolume();
    } else {
      return 0;
    }
  }

  public synchronized void forEachEntry(BiConsumer<K, V> consumer) {
    for (Map.Entry<K, Pair<Long, LLElement<K, V>>> e : cachedElements.entrySet()) {
      consumer.accept(e.getKey(), e.getValue().second.value);
    }
  }

  /**
   * The returned view reads live fields without synchronization. With zero gets, the percentages
   * are NaN from 0f/0.
   */
  public ICacheStatistics mkCacheStatistics() {
    return new ICacheStatistics() {
      @Override
      public long getCacheEvictions() {
        return evictionCount;
      }

      @Override
      public long getCacheGets() {
        return getCount;
      }

      @Override
      public long getCacheHits() {
        return getCount - missedCount;
      }

      @Override
      public long getCacheMisses() {
        return missedCount;
      }

      @Override
      public long getCachePuts() {
        return putCount;
      }

      @Override
      public float getCacheHitPercentage() {
        return 100f * getCacheHits() / getCacheGets();
      }

      @Override
      public float getCacheMissPercentage() {
        return 100f * getCacheMisses() / getCacheGets();
      }

      @Override
      public long getElementCount() {
        return cachedElements.size();
      }

      @Override
      public long getTotalVolume() {
        return totalVolume;
      }
    };

  }

}
