/*
 * Owns one process-wide persistent Ehcache manager whose disk data lives in a directory taken from
 * Configuration or created under the temp directory. getInstance builds the manager lazily and
 * builds a new one after close has set it to null. Caches are created, fetched and removed by name
 * through this manager. A statistics service is attached at build time so cache strategies can
 * read per-cache and per-tier figures.
 */
package io.mend.analysis.utils.cache;

import io.mend.analysis.utils.Configuration;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.ehcache.Cache;
import org.ehcache.PersistentCacheManager;
import org.ehcache.Status;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.core.internal.statistics.DefaultStatisticsService;
import org.ehcache.core.spi.service.StatisticsService;

@Slf4j
public class EHCacheManager implements Closeable {

    private static EHCacheManager INSTANCE = null;

    private static final String CACHE_DIR_PREFIX = "cache_";
    private PersistentCacheManager manager;

    @Getter
    private StatisticsService statisticsService;

    private EHCacheManager() {
    }

    public static synchronized EHCacheManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EHCacheManager();
        }
        // Checked apart from INSTANCE, so a call after close gets a fresh manager on the same
        // singleton.
        if (INSTANCE.manager == null) {
            INSTANCE.manager = INSTANCE.createCacheManager(INSTANCE.getCacheDirectory());
        }
        return INSTANCE;
    }

    public static synchronized void resetInstanceForTests() {
        INSTANCE = null;
    }

    private PersistentCacheManager createCacheManager(Path cacheDirectory) {
        log.debug(">> Create EHCacheManager");
        CacheManagerBuilder
                <PersistentCacheManager> cacheManagerBuilder = CacheManagerBuilder.newCacheManagerBuilder()
                .with(CacheManagerBuilder.persistence(cacheDirectory.toFile()));
        statisticsService = new DefaultStatisticsService();
        cacheManagerBuilder = cacheManagerBuilder.using(statisticsService);
        // build(true) initializes the manager at once, so caches can be added right away.
        PersistentCacheManager result = cacheManagerBuilder.build(true);
        // Writes the chosen directory back so later lookups reuse it.
        Configuration.getInstance().setCacheDir(cacheDirectory.toString());
        return result;
    }

    public void addCache(String cacheName, CacheConfiguration cacheConfiguration) {
        log.debug(">> addCache: {}", cacheName);
        manager.createCache(cacheName, cacheConfiguration);
    }

    public Cache getCache(String cacheName, Class keyType, Class valueType) {
        return manager.getCache(cacheName, keyType, valueType);
    }

    public void removeCache(String cacheName) {
        log.debug("<< removeCache: {}", cacheName);
        manager.removeCache(cacheName);
    }

    private Path getCacheDirectory() {
        Path result = null;

        String cacheDirectory = Configuration.getInstance().getCacheDir();
        // A configured cache directory is used as it is; otherwise a new directory prefixed cache_
        // is made under the temp directory and recorded as the cache directory.
        if (!StringUtils.isBlank(cacheDirectory)) {
            return Path.of(cacheDirectory);
        }

        try {
            String tempDirectory = Configuration.getInstance().getTempDir();
            if (!StringUtils.isBlank(tempDirectory)) {
                result = Files.createTempDirectory(Path.of(tempDirectory), CACHE_DIR_PREFIX);
                Configuration.getInstance().setCacheDir(result.toString());
            }
        } catch (IOException e) {
        }

        // Null when neither directory is configured or the temp directory could not be created.
        return result;
    }

    @Override
    public void close() {
        log.debug(">> Close cache manager");
        // destroy after close deletes the persisted cache data from disk; diagnostic runs skip it,
        // which leaves the files in place.
        if (manager.getStatus() != Status.UNINITIALIZED) {
            try {
                manager.close();
                if (!Configuration.getInstance().isDiagnosticScan() && !Configuration.getInstance().isDiagnosticToolActivated()) {
                    manager.destroy();
                }
            } catch (Exception e) {
                // ignore
                ;
            }
        }
        // Set to null so the next getInstance builds a new manager.
        manager = null;
    }

    public boolean isAvailable() {
        return manager != null && manager.getStatus().equals(Status.AVAILABLE);
    }
}
