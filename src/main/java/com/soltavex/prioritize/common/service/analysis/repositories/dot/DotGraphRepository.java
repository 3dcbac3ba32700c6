/*
 * Returns a local .dot file path for a dependency, trying progressively costlier sources. It
 * checks an in-memory map, then a file already on disk under the root directory, then a download
 * through CloudS3. As a last resort it generates the graph from the dependency's artifact and
 * exports it, and a generated file is then uploaded through CloudS3. Counters record how many
 * lookups were met from disk, from remote storage, or by generation.
 */
package com.soltavex.prioritize.common.service.analysis.repositories.dot;

import com.soltavex.analysis.reachability.GraphGenerator;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.DotFileInfo;
import com.soltavex.prioritize.common.service.analysis.repositories.artifacts.ArtifactRepository;
import com.soltavex.prioritize.common.utils.OutputUtils;
import com.soltavex.prioritize.common.utils.TempDirUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Generate and save the .dot files to the disk
 */
@Component
@Scope(value= ConfigurableBeanFactory.SCOPE_SINGLETON)
public class DotGraphRepository<T extends Node> {
    private static final Logger logger = LoggerFactory.getLogger(DotGraphRepository.class);

    /**
     * Keyed by dependency only, so a stored path is returned for any graphLanguage and
     * graphVersion passed later.
     */
    private final Map<Dependency, Path> localCache = new ConcurrentHashMap<>();
    private final ArtifactRepository artifactRepository;
    private final GraphGenerator<T> graphGenerator;
    private final DotGraphConverter<T> dotGraphConverter;
    private final CloudS3 cloudS3;
    private Path root;

    /**
     * localCacheHits counts disk hits, not in-memory map hits. globalCacheMisses counts every
     * generation attempt, whether or not it succeeds.
     */
    private int localCacheHits;
    private int globalCacheHits;
    private int globalCacheMisses;

    @Autowired
    public DotGraphRepository(ArtifactRepository artifactRepository, GraphGenerator<T> graphGenerator, DotGraphConverter<T> dotGraphConverter, CloudS3 cloudS3){
        this.artifactRepository = artifactRepository;
        this.graphGenerator = graphGenerator;
        setRootDir(TempDirUtils.localDotRepo());
        this.dotGraphConverter = dotGraphConverter;
        this.cloudS3 = cloudS3;
        localCacheHits = 0;
        globalCacheHits = 0;
        globalCacheMisses = 0;
    }

    /**
     * Each path found after the in-memory check is recorded in localCache only if it passes
     * validation. On a miss the result is null when generation fails, and the upload is still
     * called; CloudS3 checks the path itself and skips the upload when the check fails.
     */
    public Path get(Dependency dependency, String graphLanguage, String graphVersion) {
        if (localCache.containsKey(dependency)) {
            return localCache.get(dependency);
        }
        DotFileInfo dotFileInfo = new DotFileInfo(dependency, graphLanguage, graphVersion, root);
        if (isLocalCacheHit(dotFileInfo)) {
            localCacheHits++;
            cacheLocalDotFile(dotFileInfo);
            return dotFileInfo.toLocalDotFilePath();
        } else if (cloudS3.downloadFile(dotFileInfo)) {
            globalCacheHits++;
            cacheLocalDotFile(dotFileInfo);
            return dotFileInfo.toLocalDotFilePath();
        }
        globalCacheMisses++;
        Path dotFilePath = generateDotFile(dotFileInfo);
        cacheLocalDotFile(dotFileInfo);
        cloudS3.uploadFile(dotFileInfo);
        return dotFilePath;
    }

    private boolean isLocalCacheHit(DotFileInfo dotFileInfo) {
        Path localDotFilePath = dotFileInfo.toLocalDotFilePath();
        return localDotFilePath.toFile().exists();
    }

    private void cacheLocalDotFile(DotFileInfo dotFileInfo) {
        Dependency dependency = dotFileInfo.getDependency();
        Path localDotFilePath = dotFileInfo.toLocalDotFilePath();
        if (ValidationUtils.isValidPath(localDotFilePath)) {
            localCache.put(dependency, localDotFilePath);
        }
    }

    /**
     * mkdirs creates any missing directories in the chain, so later writes under root have a
     * parent; an existing directory is left as is.
     */
    protected void setRootDir(Path root) {
        this.root = root;
        this.root.toFile().mkdirs();
    }

    /**
     * The artifact path is only checked for validity; the graph itself comes from
     * graphGenerator.getPreLoaded. Parent directories are created before export. An invalid
     * artifact, or an export that throws IOException, ends in a warning and a null return.
     */
    protected Path generateDotFile(DotFileInfo dotFileInfo) {
        Dependency dependency = dotFileInfo.getDependency();
        Path artifact = artifactRepository.get(dependency);
        if (ValidationUtils.isValidPath(artifact)) {
            try {
                Graph<T> graph = graphGenerator.getPreLoaded(dependency);
                File outputFile = dotFileInfo.toLocalDotFilePath().toFile();
                OutputUtils.makeParentDir(outputFile);
                return dotGraphConverter.exportDotFile(graph, outputFile);
            } catch (IOException e) {
                logger.error("Failed to export dot graph", e);
            }
        }
        logger.warn("Unable to generate dot graph for dependency: {}", dependency);
        return null;
    }

    /**
     * Must run before get so CloudS3 has its flags and client; until then, downloads and uploads
     * are skipped.
     */
    public void configure(PrioritizeRequest.Configuration configuration) {
        cloudS3.configure(configuration);
    }

    public Map<Dependency, Path> getLocalCache() { return localCache; }

    public ArtifactRepository getArtifactRepository() { return artifactRepository; }

    public GraphGenerator<T> getGraphGenerator() { return graphGenerator; }

    public DotGraphConverter<T> getDotGraphConverter() { return dotGraphConverter; }

    public CloudS3 getCloudS3() { return cloudS3; }

    public Path getRoot() { return root; }

    public int getLocalCacheHits() { return localCacheHits; }

    public int getGlobalCacheHits() { return globalCacheHits; }

    public int getGlobalCacheMisses() { return globalCacheMisses; }

}
