/*
 * Runs the Python import analysis on a small project written to a temporary directory and checks
 * the DOT file it produces. An external parser executable under stubs/bin is set before the
 * computation runs. The test reads vertex lines into labels, marking the external ones, then turns
 * edge lines into label pairs, so the assertion does not depend on how vertices are numbered.
 */
package io.mend.analysis.python.core.reachability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PythonImportedEntitiesComputationTest {

    /**
     * Group 1 is the vertex number, group 2 says whether the vertex is internal, and group 3 is
     * its label.
     */
    private static final Pattern VERTEX = Pattern.compile("^ *(\\d+) \\[ internal=\"(true|false)\" label=\"([^\"]*)\" \\];$");
    private static final Pattern EDGE = Pattern.compile("^ *(\\d+) -> (\\d+);$");

    @Test
    void importsOfAProjectBecomeInternalAndExternalEdgesAndABrokenFileIsReported(@TempDir Path tmp) throws Exception {
        var srcRoot = tmp.resolve("app");
        // main.py imports a standard module, a local module, a third-party package and a
        // submodule. Only the last three are expected as edges, so os leaves no edge.
        write(srcRoot.resolve("main.py"), "import os\nimport helper\nimport requests\nfrom pkg import mod\n");
        write(srcRoot.resolve("helper.py"), "X = 1\n");
        write(srcRoot.resolve("pkg/__init__.py"), "");
        write(srcRoot.resolve("pkg/mod.py"), "from . import util\nfrom .util import f\n");
        write(srcRoot.resolve("pkg/util.py"), "def f():\n    return 1\n");
        // The syntax error makes this file unparsable. The result should still succeed, with one
        // error message naming the file.
        write(srcRoot.resolve("broken.py"), "def oops(:\n");
        // Declares that the import name requests resolves to this path inside the package. That
        // path becomes the label of the external vertex.
        var requests = new PythonModuleInfo("requests", "2.31.0",
                Map.of("requests", "requests-2.31.0/requests/__init__.py"));

        var computation = new PythonImportedEntitiesComputation();
        computation.setPythonParserExecutable(Path.of("stubs/bin/python-ast").toAbsolutePath());
        var result = computation.mkReachabilityResult("app_entryEdges", srcRoot, tmp.resolve("out"), List.of(requests));

        assertTrue(result.success(), () -> "errors: " + result.errorMessages());
        assertEquals(tmp.resolve("out/app_entryEdges.dot"), result.outputDotFilePath());
        var vertices = new HashMap<String, String>();
        var edges = new TreeSet<String>();
        for (var line : Files.readAllLines(result.outputDotFilePath())) {
            var v = VERTEX.matcher(line);
            if (v.matches()) {
                // Internal vertices keep their plain label. External ones get an " (external)"
                // suffix, so the expected edge strings show which kind each target is.
                vertices.put(v.group(1), v.group(3) + ("true".equals(v.group(2)) ? "" : " (external)"));
            }
            var e = EDGE.matcher(line);
            if (e.matches()) {
                // This relies on each vertex line coming before any edge line that uses its
                // number; otherwise the lookup gives null.
                edges.add(vertices.get(e.group(1)) + " -> " + vertices.get(e.group(2)));
            }
        }
        // pkg/mod.py has two relative imports of util. Because the edges are gathered in a set,
        // they can only count once.
        assertEquals(Set.of(
                "main.py -> helper.py",
                "main.py -> pkg/mod.py",
                "main.py -> requests-2.31.0/requests/__init__.py (external)",
                "pkg/mod.py -> pkg/util.py"), edges);
        assertEquals(1, result.errorMessages().size(), () -> "errors: " + result.errorMessages());
        // The single error must name broken.py.
        assertTrue(result.errorMessages().iterator().next().contains("broken.py"), () -> "errors: " + result.errorMessages());
    }

    /**
     * Creates missing parent directories first, so nested files such as pkg/mod.py can be written.
     */
    private static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
