/*
 * Checks how a call graph of symbol names is written as a DOT file. DotFileUtil.write takes the
 * graph, a map from symbol to its defining files, a request name and two directories. It returns a
 * result with a success flag, the output path and error messages. The file is expected in the
 * target directory, named after the request with .dot appended.
 */
package io.mend.analysis.cpp.core.reachability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DotFileUtilTest {

    @Test
    void writesVerticesOnceWithFilesThenEdges(@TempDir Path tmp) throws IOException {
        // The sorted map and sets give a fixed order, which matches the numbers 1 to 3 in the
        // expected text. The name op"q contains a quote that must come out escaped.
        TreeMap<String, TreeSet<String>> graph = new TreeMap<>(Map.of(
                "_Z1av", new TreeSet<>(Set.of("_Z1bv", "op\"q")),
                "_Z1bv", new TreeSet<>(Set.of("op\"q"))));
        // The files are given out of order and are expected sorted and joined by a semicolon. Only
        // _Z1av has files, so the other vertices carry just a label.
        Map<String, Set<String>> definingFiles = Map.of("_Z1av", Set.of("src/b.cpp", "src/a.cpp"));

        ReachabilityResult result = DotFileUtil.write(graph, definingFiles, "req", tmp, tmp.resolve("out"));

        assertTrue(result.success());
        assertEquals(tmp.resolve("out/req.dot"), result.outputDotFilePath());
        // op"q is the target of two edges but is still written as a vertex only once. All vertex
        // lines come before the edge lines.
        assertEquals("""
                strict digraph G {
                  1 [ label="_Z1av" files="src/a.cpp;src/b.cpp" ];
                  2 [ label="_Z1bv" ];
                  3 [ label="op\\"q" ];
                  1 -> 2;
                  1 -> 3;
                  2 -> 3;
                }
                """, Files.readString(result.outputDotFilePath()));
    }

    @Test
    void reportsFailureWhenTargetDirCannotBeMade(@TempDir Path tmp) throws IOException {
        // A regular file sits where the output directory's parent should be, so creating the
        // directory fails. This must show as a failed result with no path and one error, not as an
        // exception.
        Path blocker = Files.writeString(tmp.resolve("file"), "");

        ReachabilityResult result = DotFileUtil.write(new TreeMap<>(), Map.of(), "req", tmp, blocker.resolve("out"));

        assertFalse(result.success());
        assertNull(result.outputDotFilePath());
        assertEquals(1, result.errorMessages().size());
    }
}
