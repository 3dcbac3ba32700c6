/*
 * Holds null-tolerant checks used to filter inputs: file, directory and archive paths, dependency
 * coordinates and system paths, and artifacts on disk. It also decides when Java dependency
 * validation should be skipped, from a fixed set of system package prefixes, a scope and a type.
 * Each check returns false rather than throwing on a null path or string argument.
 */
package com.soltavex.prioritize.common.utils;

import com.google.common.collect.Sets;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.ModuleInfo;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.agent.api.model.DependencyInfo;

public class ValidationUtils {

    public static final Set<String> JAVA_SYSTEM_PACKAGE_PREFIXES;

    private static final String PROVIDED = "provided";
    private static final String TEST = "test";
    private static final String JAR = "jar";
    private static final String ZIP_EXT = ".zip";
    private static final String TAR_GZ_EXT = ".tar.gz";
    private static final String WHL_EXT = ".whl";

    static {
        String java = "java";
        String jdk = "jdk";
        String javax = "javax";
        String sun = "sun";
        String comSun = "com.sun";
        String comOracle = "com.oracle";
        String orgGraal = "org.graalvm";
        String orgW3xDom = "org.w3c.dom";
        String orgIetfJgss = "org.ietf.jgss";

        // Filled in the static block, so the set is ready before any method of the class runs.
        JAVA_SYSTEM_PACKAGE_PREFIXES = Sets.newHashSet(java, jdk, javax, sun, comSun, comOracle, orgGraal, orgW3xDom,
                orgIetfJgss);
    }

    public static boolean isValidPath(Path path) {
        return path != null && fileExists(path.toFile());
    }

    public static boolean fileExists(File file) {
        return file != null && file.exists();
    }

    public static boolean isValidDir(String filePath) {
        // The existence check guards against a null string before a File is built; isDirectory
        // alone would also be false for a missing path.
        return isValidFile(filePath) && isValidDir(new File(filePath));
    }

    public static boolean isValidDir(File file) {
        return file != null && file.isDirectory();
    }

    public static boolean isValidArchive(String filePath) {
        return isValidFile(filePath) && isArchiveExtension(filePath);
    }

    private static boolean isArchiveExtension(String filePath) {
        // Extension matching is case-sensitive, so "lib.ZIP" is not accepted as an archive.
        return filePath.endsWith(ZIP_EXT) ||
                filePath.endsWith(TAR_GZ_EXT) ||
                filePath.endsWith(WHL_EXT);
    }

    public static boolean isValidFile(String filePath) {
        return filePath != null && fileExists(new File(filePath));
    }

    public static boolean isValidCoordinates(DependencyInfo dependencyInfo) {
        String groupId = dependencyInfo.getGroupId();
        String artifactId = dependencyInfo.getArtifactId();
        String version = dependencyInfo.getVersion();
        // Only null is rejected; empty strings count as valid coordinates.
        return groupId != null &&
                artifactId != null &&
                version != null;
    }

    public static boolean isValidSystemPath(DependencyInfo dependencyInfo) {
        String systemPath = dependencyInfo.getSystemPath();
        return isValidFile(systemPath);
    }

    public static boolean isValidSystemPath(ModuleInfo moduleInfo) {
        String systemPath = moduleInfo.getSystemPath();
        return isValidFile(systemPath);
    }

    public static boolean isValidArtifact(Dependency dependency) {
        File artifact = dependency.getArtifact();
        return fileExists(artifact);
    }

    public static boolean isValidDir(Path srcRoot) {
        return srcRoot != null && srcRoot.toFile().isDirectory();
    }

    public static boolean ignoreJavaValidation(String groupId, String scope, String type) {
        // Any single condition is enough to skip validation. A null or non-"jar" type always skips
        // it, as does the "provided" or "test" scope.
        return isJavaSystem(groupId) ||
                isProvided(scope) ||
                isTest(scope) ||
                !isJar(type);
    }

    public static boolean isJavaSystem(String packageName) {
        // This is a plain string prefix test with no dot boundary, so "javafx.base" matches the
        // "java" prefix, and "com.sunrise" matches "com.sun".
        return packageName != null && JAVA_SYSTEM_PACKAGE_PREFIXES.stream().anyMatch(packageName::startsWith);
    }

    private static boolean isProvided(String scope) {
        return PROVIDED.equals(scope);
    }

    private static boolean isTest(String scope) {
        return TEST.equals(scope);
    }

    private static boolean isJar(String type) {
        return JAR.equals(type);
    }

    public static Set<Dependency> getValidDeps(Collection<Dependency> dependencies) {
        return dependencies.stream()
                .filter(ValidationUtils::isValidArtifact)
                .collect(Collectors.toSet());
    }

}
