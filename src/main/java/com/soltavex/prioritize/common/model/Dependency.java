/*
 * Holds one resolved dependency as a mutable node of a dependency tree: identity data (hashes,
 * coordinates, type, scope, flags, manifest path, purl), local files and a list of child nodes. An
 * instance can be made by the fluent builder, by the all-arguments constructor, or by the
 * no-argument constructor followed by setters. Equality and hashing use only the identity data, so
 * two nodes with different children or files can still be equal. Derived accessors read the
 * coordinates and hashes, and sub-module infos are either supplied through the builder or computed
 * from the children on each request.
 */
package com.soltavex.prioritize.common.model;

import com.soltavex.prioritize.common.utils.DependencyUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.lorlerix.agent.api.model.DependencyType;

/**
 * POJO class for Agent Dependency
 */

public class Dependency {

    /**
     * Primary hash; getHash falls back to additionalSha1 only when this is null, not when it is
     * empty.
     */
    private String sha1;
    private String additionalSha1;
    private Coordinates coordinates;
    private String type;
    private String scope;
    private boolean optional;
    private boolean module;
    private DependencyType dependencyType;
    private String manifestPath;
    private String systemPath;
    private boolean direct;
    private String purl;
    private File artifact;
    private File dotGraph;
    /**
     * Direct children of this node; may be null, which hasChildren treats the same as an empty
     * list.
     */
    private List<Dependency> children;
    /**
     * Only the builder sets this: there is no setter, and the all-arguments constructor leaves it
     * null, in which case getSubModuleInfos derives the set from the children.
     */
    private Set<ModuleInfo> subModuleInfos;

    /**
     * Compares the same ten fields that hashCode hashes, leaving out systemPath, direct, artifact,
     * dotGraph, children and subModuleInfos; the getClass check means an instance of a subclass is
     * never equal to a plain Dependency.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        Dependency that = (Dependency) o;
        return isOptional() == that.isOptional() &&
                isModule() == that.isModule() &&
                Objects.equals(getSha1(), that.getSha1()) &&
                Objects.equals(getAdditionalSha1(), that.getAdditionalSha1()) &&
                Objects.equals(getCoordinates(), that.getCoordinates()) &&
                Objects.equals(getType(), that.getType()) &&
                Objects.equals(getScope(), that.getScope()) &&
                getDependencyType() == that.getDependencyType() &&
                Objects.equals(getManifestPath(), that.getManifestPath()) &&
                Objects.equals(getPurl(), that.getPurl());
    }

    /**
     * Every hashed field has a public setter, so changing one after the object is placed in a
     * HashSet or used as a HashMap key leaves it in the wrong bucket and lookups or removals miss
     * it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getSha1(), getAdditionalSha1(), getCoordinates(), getType(), getScope(), isOptional(), isModule(), getDependencyType(), getManifestPath(), getPurl());
    }

    /**
     * Reads the coordinates fields directly, so this and the next two accessors throw
     * NullPointerException when no coordinates were set.
     */
    public String getGroupId() {
        return coordinates.groupId;
    }

    public String getArtifactId() {
        return coordinates.artifactId;
    }

    public String getVersion() {
        return coordinates.version;
    }

    /**
     * Example: sha1 null and additionalSha1 "abc" gives "abc"; an empty sha1 is still returned
     * because only null triggers the fallback; both null gives null.
     */
    public String getHash() {
        return sha1 != null ? sha1 : additionalSha1;
    }

    public Path getPath() {
        if (artifact != null) {
            // A relative artifact path is resolved against the current working directory before
            // conversion.
            return artifact.getAbsoluteFile().toPath();

        }
        // Callers must handle null when no artifact file was attached.
        return null;
    }

    /**
     * isNotBlank rejects null, empty and whitespace-only values, so a groupId of " " falls through
     * to the artifactId, which may itself be null.
     */
    public String getName() {
        String groupId = getGroupId();
        if (StringUtils.isNotBlank(groupId)) {
            return groupId;
        } else {
            return getArtifactId();
        }
    }

    public boolean hasChildren() {
        List<Dependency> children = getChildren();

        return children != null && !children.isEmpty();
    }

    /**
     * The sub-modules the converter found; without them, flattens all descendants, maps them to
     * module infos, then keeps the shortest module paths.
     */
    public Set<ModuleInfo> getSubModuleInfos() {
        // A set supplied via the builder is returned as is, without adding anything derived from
        // the children.
        if (subModuleInfos != null) {
            return subModuleInfos;
        }
        // The derived set is not stored in the field, so every call repeats the three utility
        // calls.
        List<Dependency> children = getChildren();

        Set<Dependency> flatDeps = DependencyUtils.getFlatDeps(children);
        Set<ModuleInfo> moduleInfos = DependencyUtils.toModuleInfos(flatDeps);

        return DependencyUtils.shortestModulePaths(moduleInfos);
    }

    /**
     * Assigns the builder's references directly, so the children list and sub-module set are
     * shared with the builder and with any other node built from the same builder.
     */
    protected Dependency(DependencyBuilder<?, ?> builder) {
        this.sha1 = builder.sha1;
        this.additionalSha1 = builder.additionalSha1;
        this.coordinates = builder.coordinates;
        this.type = builder.type;
        this.scope = builder.scope;
        this.optional = builder.optional;
        this.module = builder.module;
        this.dependencyType = builder.dependencyType;
        this.manifestPath = builder.manifestPath;
        this.systemPath = builder.systemPath;
        this.direct = builder.direct;
        this.purl = builder.purl;
        this.artifact = builder.artifact;
        this.dotGraph = builder.dotGraph;
        this.children = builder.children;
        this.subModuleInfos = builder.subModuleInfos;
    }

    /**
     * Returns the concrete builder behind a wildcard type; chained calls keep returning it through
     * self().
     */
    public static DependencyBuilder<?, ?> builder() {
        return new DependencyBuilderImpl();
    }

    public String getSha1() {
        return this.sha1;
    }

    public String getAdditionalSha1() {
        return this.additionalSha1;
    }

    public Coordinates getCoordinates() {
        return this.coordinates;
    }

    public String getType() {
        return this.type;
    }

    public String getScope() {
        return this.scope;
    }

    public boolean isOptional() {
        return this.optional;
    }

    public boolean isModule() {
        return this.module;
    }

    public DependencyType getDependencyType() {
        return this.dependencyType;
    }

    public String getManifestPath() {
        return this.manifestPath;
    }

    public String getSystemPath() {
        return this.systemPath;
    }

    public boolean isDirect() {
        return this.direct;
    }

    public String getPurl() {
        return this.purl;
    }

    public File getArtifact() {
        return this.artifact;
    }

    public File getDotGraph() {
        return this.dotGraph;
    }

    public List<Dependency> getChildren() {
        return this.children;
    }

    /**
     * Self-typed builder: B is the concrete builder type so each setter returns it for chaining,
     * and C is the type build produces, which lets a subclass of Dependency reuse these setters.
     */
    public abstract static class DependencyBuilder<C extends Dependency, B extends DependencyBuilder<C, B>> {
        private String sha1;
        private String additionalSha1;
        private Coordinates coordinates;
        private String type;
        private String scope;
        private boolean optional;
        private boolean module;
        private DependencyType dependencyType;
        private String manifestPath;
        private String systemPath;
        private boolean direct;
        private String purl;
        private File artifact;
        private File dotGraph;
        private List<Dependency> children;
        private Set<ModuleInfo> subModuleInfos;

        public B sha1(String sha1) {
            this.sha1 = sha1;
            return self();
        }

        public B additionalSha1(String additionalSha1) {
            this.additionalSha1 = additionalSha1;
            return self();
        }

        public B coordinates(Coordinates coordinates) {
            this.coordinates = coordinates;
            return self();
        }

        public B type(String type) {
            this.type = type;
            return self();
        }

        public B scope(String scope) {
            this.scope = scope;
            return self();
        }

        public B optional(boolean optional) {
            this.optional = optional;
            return self();
        }

        public B module(boolean module) {
            this.module = module;
            return self();
        }

        public B dependencyType(DependencyType dependencyType) {
            this.dependencyType = dependencyType;
            return self();
        }

        public B manifestPath(String manifestPath) {
            this.manifestPath = manifestPath;
            return self();
        }

        public B systemPath(String systemPath) {
            this.systemPath = systemPath;
            return self();
        }

        public B direct(boolean direct) {
            this.direct = direct;
            return self();
        }

        public B purl(String purl) {
            this.purl = purl;
            return self();
        }

        public B artifact(File artifact) {
            this.artifact = artifact;
            return self();
        }

        public B dotGraph(File dotGraph) {
            this.dotGraph = dotGraph;
            return self();
        }

        public B children(List<Dependency> children) {
            this.children = children;
            return self();
        }

        public B subModuleInfos(Set<ModuleInfo> subModuleInfos) {
            this.subModuleInfos = subModuleInfos;
            return self();
        }

        /**
         * Each concrete builder returns itself here; the setters rely on it to return the subtype
         * B rather than the abstract type.
         */
        protected abstract B self();

        public abstract C build();

        /**
         * Prints every builder field except subModuleInfos; children are printed through each
         * element's Dependency.toString.
         */
        public String toString() {
            return "Dependency.DependencyBuilder(sha1=" + this.sha1 + ", additionalSha1=" + this.additionalSha1 + ", coordinates=" + this.coordinates + ", type=" + this.type + ", scope=" + this.scope + ", optional=" + this.optional + ", module=" + this.module + ", dependencyType=" + this.dependencyType + ", manifestPath=" + this.manifestPath + ", systemPath=" + this.systemPath + ", direct=" + this.direct + ", purl=" + this.purl + ", artifact=" + this.artifact + ", dotGraph=" + this.dotGraph + ", children=" + this.children + ")";
        }
    }

    /**
     * The only builder implementation here; its private constructor means instances come from
     * Dependency.builder().
     */
    private static final class DependencyBuilderImpl extends DependencyBuilder<Dependency, DependencyBuilderImpl> {
        private DependencyBuilderImpl() {
        }

        protected DependencyBuilderImpl self() {
            return this;
        }

        public Dependency build() {
            return new Dependency(this);
        }
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public void setAdditionalSha1(String additionalSha1) {
        this.additionalSha1 = additionalSha1;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public void setModule(boolean module) {
        this.module = module;
    }

    public void setDependencyType(DependencyType dependencyType) {
        this.dependencyType = dependencyType;
    }

    public void setManifestPath(String manifestPath) {
        this.manifestPath = manifestPath;
    }

    public void setSystemPath(String systemPath) {
        this.systemPath = systemPath;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    public void setPurl(String purl) {
        this.purl = purl;
    }

    public void setArtifact(File artifact) {
        this.artifact = artifact;
    }

    public void setDotGraph(File dotGraph) {
        this.dotGraph = dotGraph;
    }

    public void setChildren(List<Dependency> children) {
        this.children = children;
    }

    /**
     * Leaves out artifact, dotGraph, children and subModuleInfos, so the output has the same
     * fields however large the tree below this node is.
     */
    public String toString() {
        return "Dependency(sha1=" + this.getSha1() + ", additionalSha1=" + this.getAdditionalSha1() + ", coordinates=" + this.getCoordinates() + ", type=" + this.getType() + ", scope=" + this.getScope() + ", optional=" + this.isOptional() + ", module=" + this.isModule() + ", dependencyType=" + this.getDependencyType() + ", manifestPath=" + this.getManifestPath() + ", systemPath=" + this.getSystemPath() + ", direct=" + this.isDirect() + ", purl=" + this.getPurl() + ")";
    }

    /**
     * Takes every field except subModuleInfos, which stays null so getSubModuleInfos derives it
     * from the children.
     */
    public Dependency(String sha1, String additionalSha1, Coordinates coordinates, String type, String scope, boolean optional, boolean module, DependencyType dependencyType, String manifestPath, String systemPath, boolean direct, String purl, File artifact, File dotGraph, List<Dependency> children) {
        this.sha1 = sha1;
        this.additionalSha1 = additionalSha1;
        this.coordinates = coordinates;
        this.type = type;
        this.scope = scope;
        this.optional = optional;
        this.module = module;
        this.dependencyType = dependencyType;
        this.manifestPath = manifestPath;
        this.systemPath = systemPath;
        this.direct = direct;
        this.purl = purl;
        this.artifact = artifact;
        this.dotGraph = dotGraph;
        this.children = children;
    }

    /**
     * Leaves every reference field null and every flag false; coordinates must be set before
     * getGroupId, getArtifactId, getVersion or getName is called.
     */
    public Dependency() {
    }
}
