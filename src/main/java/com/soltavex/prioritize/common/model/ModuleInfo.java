/*
 * Describes one sub-module by name, version and system path, with an optional dot-file path and
 * list of module names. Equality and hashing take in all five fields with null-safe comparisons,
 * so instances can serve as set elements as long as they are not changed while inside a set.
 */
package com.soltavex.prioritize.common.model;

import java.util.List;

/**
 * POJO class for projects submodule
 */

public class ModuleInfo {

    private String name;
    private String version;
    private String systemPath;
    private String dotFilePath;
    /**
     * Not set by the three- or four-argument constructors; stays null until the setter or the
     * five-argument constructor supplies it.
     */
    private List<String> moduleNames;

    public ModuleInfo(String name, String version, String systemPath) {
        this.name = name;
        this.version = version;
        this.systemPath = systemPath;
    }

    /**
     * Delegates to the three-argument constructor and then adds the dot-file path, leaving
     * moduleNames null.
     */
    public ModuleInfo(String name, String version, String systemPath, String dotFilePath) {
        this(name, version, systemPath);
        this.dotFilePath = dotFilePath;
    }

    public String getName() {
        return this.name;
    }

    public String getVersion() {
        return this.version;
    }

    public String getSystemPath() {
        return this.systemPath;
    }

    public String getDotFilePath() {
        return this.dotFilePath;
    }

    public List<String> getModuleNames() {
        return this.moduleNames;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSystemPath(String systemPath) {
        this.systemPath = systemPath;
    }

    public void setDotFilePath(String dotFilePath) {
        this.dotFilePath = dotFilePath;
    }

    public void setModuleNames(List<String> moduleNames) {
        this.moduleNames = moduleNames;
    }

    /**
     * Two nulls in the same field count as equal; moduleNames uses List equality, so the same
     * names in a different order make the objects unequal.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ModuleInfo)) return false;
        final ModuleInfo other = (ModuleInfo) o;
        // Asking the other object's canEqual keeps the check symmetric if a subclass overrides
        // canEqual to refuse plain ModuleInfo instances.
        if (!other.canEqual(this)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$version = this.getVersion();
        final Object other$version = other.getVersion();
        if (this$version == null ? other$version != null : !this$version.equals(other$version)) return false;
        final Object this$systemPath = this.getSystemPath();
        final Object other$systemPath = other.getSystemPath();
        if (this$systemPath == null ? other$systemPath != null : !this$systemPath.equals(other$systemPath))
            return false;
        final Object this$dotFilePath = this.getDotFilePath();
        final Object other$dotFilePath = other.getDotFilePath();
        if (this$dotFilePath == null ? other$dotFilePath != null : !this$dotFilePath.equals(other$dotFilePath))
            return false;
        final Object this$moduleNames = this.getModuleNames();
        final Object other$moduleNames = other.getModuleNames();
        if (this$moduleNames == null ? other$moduleNames != null : !this$moduleNames.equals(other$moduleNames))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ModuleInfo;
    }

    /**
     * Starts at 1 and, for each field, multiplies by 59 and adds the field's hash, or 43 when it
     * is null; with all five fields null this gives 1244954382. The fields match those in equals,
     * so equal objects hash alike, but any setter changes the hash of an object already held in a
     * set.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $version = this.getVersion();
        result = result * PRIME + ($version == null ? 43 : $version.hashCode());
        final Object $systemPath = this.getSystemPath();
        result = result * PRIME + ($systemPath == null ? 43 : $systemPath.hashCode());
        final Object $dotFilePath = this.getDotFilePath();
        result = result * PRIME + ($dotFilePath == null ? 43 : $dotFilePath.hashCode());
        final Object $moduleNames = this.getModuleNames();
        result = result * PRIME + ($moduleNames == null ? 43 : $moduleNames.hashCode());
        return result;
    }

    public String toString() {
        return "ModuleInfo(name=" + this.getName() + ", version=" + this.getVersion() + ", systemPath=" + this.getSystemPath() + ", dotFilePath=" + this.getDotFilePath() + ", moduleNames=" + this.getModuleNames() + ")";
    }

    public ModuleInfo(String name, String version, String systemPath, String dotFilePath, List<String> moduleNames) {
        this.name = name;
        this.version = version;
        this.systemPath = systemPath;
        this.dotFilePath = dotFilePath;
        this.moduleNames = moduleNames;
    }
}
