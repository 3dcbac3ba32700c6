/*
 * Converts a DependencyInfo tree into analysis Dependency objects. Children are converted
 * recursively, and one visited set is shared across the whole walk, so a descendant reached twice
 * is converted only once and cycles end. A missing group id falls back to the artifact id. The
 * artifact file is set only when the system path names an existing file. Subclasses supply the
 * sub-module infos.
 */
package com.soltavex.prioritize.common.converters;

import com.soltavex.prioritize.common.model.Coordinates;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.ModuleInfo;
import com.soltavex.prioritize.common.utils.DependencyUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.DependencyInfo;

@Component
public abstract class DepInfoConverter {

    public Dependency toAnalysisDep(DependencyInfo dependencyInfo) throws IOException {
        // The root itself is never put in the new visited set; only children are recorded, as
        // getChildren reaches them.
        return toAnalysisDep(dependencyInfo, new HashSet<>());
    }

    public Dependency toAnalysisDep(DependencyInfo dependencyInfo, Set<DependencyInfo> visited) throws IOException {
        // getChildren recurses back into this method, so one call builds the whole subtree
        // reachable from dependencyInfo.
        return Dependency.builder()
                .sha1(dependencyInfo.getSha1())
                .additionalSha1(dependencyInfo.getAdditionalSha1())
                .children(getChildren(dependencyInfo, visited))
                .coordinates(getCoordinates(dependencyInfo))
                .artifact(getValidArtifact(dependencyInfo))
                .optional(dependencyInfo.isOptional())
                .module(dependencyInfo.getIsModule())
                .subModuleInfos(getSubModuleInfos(dependencyInfo))
                .type(dependencyInfo.getType())
                .scope(dependencyInfo.getScope())
                .systemPath(dependencyInfo.getSystemPath())
                .manifestPath(dependencyInfo.getDependencyFile())
                .dependencyType(dependencyInfo.getDependencyType())
                .build();
    }

    private Coordinates getCoordinates(DependencyInfo dependencyInfo) {
        String artifactId = dependencyInfo.getArtifactId();
        String groupId = getGroupId(dependencyInfo);
        String version = dependencyInfo.getVersion();
        return new Coordinates(artifactId, groupId, version);
    }

    /**
     * @return default group id, if null: use artifactId
     */
    protected String getGroupId(DependencyInfo dependencyInfo) {
        String groupId = dependencyInfo.getGroupId();
        // For example, a null group id with artifact id foo gives coordinates with artifactId foo
        // and groupId foo.
        return groupId != null ? groupId : dependencyInfo.getArtifactId();
    }

    private List<Dependency> getChildren(DependencyInfo dependencyInfo, Set<DependencyInfo> visited) throws IOException {
        List<Dependency> result = new LinkedList<>();
        Collection<DependencyInfo> children = dependencyInfo.getChildren();
        for (DependencyInfo child : children) {
            // A child already visited is skipped entirely. A node shared by two parents is
            // therefore attached only under the first parent reached in depth-first order.
            if (!DependencyUtils.isVisited(child, visited)) {
                // Marking the child before recursing is what stops a cycle from recursing forever.
                visited.add(child);
                result.add(toAnalysisDep(child, visited));
            }
        }
        return result;
    }

    /**
     * @return non-null and exists valid artifact file
     */
    protected File getValidArtifact(DependencyInfo dependencyInfo) throws IOException {
        String systemPath = dependencyInfo.getSystemPath();
        // A null system path, or one naming a file that does not exist, gives a null artifact.
        if (systemPath != null) {
            File artifact = new File(systemPath);
            if (ValidationUtils.fileExists(artifact)) {
                return artifact;
            }
        }
        return null;
    }

    /**
     * @return the sub modules that are relative to the parent module
     */
    public abstract Set<ModuleInfo> getSubModuleInfos(DependencyInfo dependencyInfo);
}
