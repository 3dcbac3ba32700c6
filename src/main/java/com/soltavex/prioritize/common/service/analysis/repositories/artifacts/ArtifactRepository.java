/*
 * Resolves a dependency to the local path of its artifact file.
 */
package com.soltavex.prioritize.common.service.analysis.repositories.artifacts;

import com.soltavex.prioritize.common.model.Dependency;

import java.nio.file.Path;

public interface ArtifactRepository {
    public Path get(Dependency dependency);
}
