/*
 * Checks that a key rewritten after the one-entry heap pushed it to disk reads back with its
 * newest value.
 */
package io.mend.analysis.utils.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.mend.analysis.utils.Configuration;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class EHTwoLayerCacheStrategyTest {

    @Test
    void aValueUpdatedAfterItWasOnDiskIsTheOneReadBack() throws Exception {
        // A fresh temporary directory keeps disk entries from earlier runs out of this test.
        Configuration.getInstance().setCacheDir(Files.createTempDirectory("cache").toString());
        // one heap entry, so every new key evicts the previous one to disk
        EHTwoLayerCacheStrategy<String, String> cache = new EHTwoLayerCacheStrategy<>(String.class, String.class, "update", 1, Long.MAX_VALUE, () -> {});
        try {
            cache.put("a", "old");
            cache.put("b", "b");
            assertEquals("old", cache.get("a"));
            cache.put("a", "new");
            cache.flush();
            // Putting "c" evicts "a" again, so the final read must return "new", not the older
            // disk copy.
            cache.put("c", "c");
            assertEquals("new", cache.get("a"));
        } finally {
            // Closing in finally releases the cache even when an assertion fails.
            cache.close();
        }
    }
}
