/*
 * Resolves each dependency to the artifact file it already carries and caches found paths per
 * dependency. The constructor creates a temporary directory, marks it for deletion at exit and
 * makes it root, which subclasses may replace through init; get does not use root.
 */
package com.soltavex.prioritize.common.service.analysis.repositories.artifacts;

import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.utils.TempDirUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TempDirRepository implements ArtifactRepository {
    protected Path root;
    private final Map<Dependency, Path> cache;

    public TempDirRepository() throws IOException {
        cache = new ConcurrentHashMap<>();
        final Path root = Files.createTempDirectory(TempDirUtils.tempDir(), "localRepo");
        // The JVM deletes the directory at exit only if it is empty then.
        root.toFile().deleteOnExit();
        init(root);
    }

    protected void init(final Path root) {
        this.root = root;
    }

    @Override
    public Path get(final Dependency dependency) {
        // Only files that exist are cached, so a dependency whose artifact is missing is checked
        // again on each call and gets null.
        if (!cache.containsKey(dependency)) {
            final File artifact = dependency.getArtifact();
            if (ValidationUtils.fileExists(artifact)) {
                cache.put(dependency, artifact.toPath());
            }
        }
        return cache.get(dependency);
    }
}
