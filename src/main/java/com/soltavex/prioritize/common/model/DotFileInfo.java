package com.soltavex.prioritize.common.model;

import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Names the cached .dot graph of a dependency: "<language>/<version>/<hash>.dot", relative to the
 * local cache root and to the remote cache.
 */
@Getter
@ToString
@AllArgsConstructor
public class DotFileInfo {
    private static final String DOT_EXT = ".dot";

    private final Dependency dependency;
    private final String graphLanguage;
    private final String graphVersion;
    private final Path root;

    /**
     * The hash names the artifact's content; a dependency without one is named by its coordinates.
     */
    public String toDotFileName() {
        String hash = dependency.getHash();
        // For example, hash "abc" gives "abc.dot". With no hash, name "a" and version "1" give
        // "a-1.dot".
        String id = hash != null ? hash : dependency.getName() + "-" + dependency.getVersion();
        return id + DOT_EXT;
    }

    public Path getRelativeDotPath() {
        // For example, language "java", version "1" and "abc.dot" give "java/1/abc.dot".
        return Paths.get(graphLanguage, graphVersion, toDotFileName());
    }

    public Path toLocalDotFilePath() {
        return root.resolve(getRelativeDotPath());
    }
}
