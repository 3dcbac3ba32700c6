/*
 * Builds a small npm project tree once in a shared temporary folder and checks which files two
 * RelevantFileDetector implementations return, compared as sets of regular-file paths relative to
 * the folder each detector started from.
 */
package io.mend.javascript.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.mend.core.util.filedetection.RelevantFileDetector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkipRelevantFileDetectorsTest {
    /**
     * Static so that the one tree built in makeProject serves both tests; neither test may change
     * it.
     */
    @TempDir
    static Path root;

    @BeforeAll
    static void makeProject() throws IOException {
        for (String file : Set.of("package.json", "a.js", "src/b.js", "inner/package.json", "inner/lib/c.js",
                "node_modules/x/package.json", "node_modules/x/d.js", "node_modules/x/node_modules/y/e.js")) {
            // Parents such as node_modules/x/node_modules/y must exist before writing; for
            // root-level files the call on the existing root does nothing.
            Files.createDirectories(root.resolve(file).getParent());
            Files.writeString(root.resolve(file), "");
        }
    }

    @Test
    void skipsFilesUnderNodeModulesBelowTheRoot() {
        assertEquals(Set.of("package.json", "a.js", "src/b.js", "inner/package.json", "inner/lib/c.js"),
                relativeFiles(new SkipNodeModulesRelevantFileDetector(), root));
        // A dependency root inside node_modules keeps its own files
        assertEquals(Set.of("package.json", "d.js"),
                relativeFiles(new SkipNodeModulesRelevantFileDetector(), root.resolve("node_modules/x")));
    }

    @Test
    void skipsFilesOfInnerModulesButKeepsTheRootPackageJson() {
        assertEquals(Set.of("package.json", "a.js", "src/b.js"),
                relativeFiles(new SkipJsInnerModulesRelevantFileDetector(), root));
    }

    private static Set<String> relativeFiles(RelevantFileDetector detector, Path from) {
        // Directories are dropped and Windows backslashes become slashes, so results match the
        // expected strings on any platform.
        return detector.detectRelevantFiles(from).stream()
                .filter(Files::isRegularFile)
                .map(p -> from.relativize(p).toString().replace('\\', '/'))
                .collect(Collectors.toSet());
    }
}
