/*
 * Checks a cache bounded both by element count and by total volume. It evicts the least recently
 * used entries and reports each eviction to a callback.
 */
package io.mend.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HeapBasedCacheTest {

    /**
     * Values report their volume through this record component, which implements the interface's
     * getter.
     */
    record Sized(long getVolume) implements HeapBasedCache.IVolumeCarrier {
    }

    @Test
    void evictsLeastRecentlyUsedByCount() {
        List<String> evicted = new ArrayList<>();
        // At most 2 entries, with no practical limit on volume.
        HeapBasedCache<String, String> cache = new HeapBasedCache<>(2, Long.MAX_VALUE, (k, v) -> evicted.add(k));
        cache.put("a", "A");
        cache.put("b", "B");
        // Reading a marks it as recently used, so adding c evicts b instead.
        cache.getOrNull("a");
        cache.put("c", "C");
        assertEquals(List.of("b"), evicted);
        assertNull(cache.getOrNull("b"));
        assertEquals("A", cache.getOrNull("a"));
        assertEquals("C", cache.getOrNull("c"));
    }

    @Test
    void evictsUntilVolumeFits() {
        List<String> evicted = new ArrayList<>();
        // Up to 10 entries are allowed, but the total volume is capped at 10.
        HeapBasedCache<String, Sized> cache = new HeapBasedCache<>(10, 10, (k, v) -> evicted.add(k));
        cache.put("a", new Sized(4));
        cache.put("b", new Sized(4));
        // 4 + 4 + 9 = 17 exceeds 10. Dropping a leaves 13, still too much, so b goes too and only
        // c, with volume 9, remains.
        cache.put("c", new Sized(9));
        assertEquals(List.of("a", "b"), evicted);
        assertEquals(9, cache.mkCacheStatistics().getTotalVolume());
        assertEquals(1, cache.mkCacheStatistics().getElementCount());
    }
}
