/*
 * Builds a file-level reachability graph for a small JavaScript and TypeScript project with one
 * dependency in node_modules, using the Babel transpiler configuration, and checks the resulting
 * DOT file. The test writes the project to a temporary directory, sets the transpiler's temp
 * directory and configures the analysis. It then calls buildLocalReachabilityGraphToDot with a
 * request that names the output, the project root and the known modules. Vertex and edge lines are
 * parsed with their quoted attributes, and vertex ids are mapped to labels. The assertions compare
 * labels with their internal flags and labelled edges, so they do not depend on how ids are
 * assigned.
 */
package io.mend.javascript.core.reachability.gcc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.mend.core.util.filedetection.PredicateRelevantFileDetector;
import io.mend.core.util.filedetection.RelevantFileDetector;
import io.mend.javascript.core.ast.transpiler.BabelTranspilerConfiguration;
import io.mend.javascript.core.reachability.model.JavascriptModuleInformation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GccReachabilityTest {
    /**
     * MULTILINE lets ^ and $ match at every line of the whole file. This pattern cannot match an
     * edge line, because an id has no spaces and must be followed directly by the bracket.
     */
    private static final Pattern VERTEX = Pattern.compile("^\\s*(\\S+) \\[ (.*) \\];$", Pattern.MULTILINE);
    /**
     * Edge lines carry attributes too, including whether the edge is internal.
     */
    private static final Pattern EDGE = Pattern.compile("^\\s*(\\S+) -> (\\S+) \\[ (.*) \\];$", Pattern.MULTILINE);
    /**
     * Captures name="value" pairs; a value cannot contain a quote.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    @Test
    void buildsFileGraphOfModuleWithBabel(@TempDir Path tmp) throws IOException {
        Path root = tmp.resolve("app");
        // The build script runs mytool, which the lib package declares as a binary, and
        // package.json is expected to gain an edge to lib's bin/tool.js.
        write(root.resolve("package.json"),
                "{\"name\":\"app\",\"version\":\"1.0.0\",\"scripts\":{\"build\":\"NODE_ENV=production mytool --fast && echo done\"}}");
        // Imports a local module by its explicit .js name and requires the lib package by package
        // name.
        write(root.resolve("src/index.js"), "import {helper} from './helper.js';\nconst lib = require('lib');\nhelper(lib);\n");
        write(root.resolve("src/helper.js"), "export function helper(x) { return x; }\n");
        // A TypeScript import without an extension that mixes a type-only name with a value. It is
        // still expected to link to helper.js.
        write(root.resolve("src/typed.ts"),
                "import {type Shape, helper} from './helper';\nexport const s: Shape = helper(1);\n");
        // Invalid syntax. The transpiler is expected to leave an .error file in its cache, and the
        // file still appears as a vertex.
        write(root.resolve("src/broken.js"), "const x = ;\n");
        Path libPackageJson = root.resolve("node_modules/lib/package.json");
        write(libPackageJson, "{\"name\":\"lib\",\"version\":\"2.0.0\",\"main\":\"index.js\",\"bin\":{\"mytool\":\"./bin/tool.js\"}}");
        // lib's own require of bin/tool.js adds no expected edge; only edges from project files
        // appear.
        write(root.resolve("node_modules/lib/index.js"), "module.exports = require('./bin/tool.js');\n");
        write(root.resolve("node_modules/lib/bin/tool.js"), "module.exports = 1;\n");
        Path outDir = Files.createDirectories(tmp.resolve("out"));

        // Configured as com.soltavex's JSFileGraphUtils configures it
        BabelTranspilerConfiguration.getInstance().setTempDir(Files.createDirectories(tmp.resolve("sast_js_babel")).toString());
        GccReachabilityConfiguration configuration = GccReachabilityConfiguration.builder().build();
        configuration.setAnalyzePackageJsonDependencies(true);
        // The expected labels of both the project and lib carry their versions, as app-1.0.0 and
        // lib-2.0.0.
        configuration.setIncludeModuleVersion(true);
        configuration.setEnableHtml(true);
        configuration.setUseBabelTranslator(true);
        // Only files with these extensions are picked up. package.json is still a vertex, so it is
        // handled apart from this detector.
        configuration.setFileDetectors(List.<RelevantFileDetector>of(new PredicateRelevantFileDetector(
                p -> p.getFileName().toString().matches(".*\\.(js|ts|jsx|tsx|html|vue)"))));
        configuration.setForceExactExternalResolution(true);
        // Imports that resolve into node_modules are expected as external, which is why the edge
        // from index.js to lib is marked false.
        configuration.setResolveLocalNodeModulesImportsAsExternal(true);

        // The request name app_entryEdges becomes the output file name with .dot appended.
        GccReachability.GccBuildLocalReachabilityGraphResponse response = new GccReachability(configuration)
                .buildLocalReachabilityGraphToDot(new GccReachability.GccBuildLocalReachabilityGraphRequest("app_entryEdges", root,
                        Set.of(new JavascriptModuleInformation("lib", "2.0.0", libPackageJson))), outDir);

        assertTrue(response.isSuccess(), () -> response.getErrorMessages().toString());
        // The broken file's failure is recorded in the transpiler cache under its project-relative
        // path with .error appended, while the overall response still succeeds.
        assertTrue(Files.exists(BabelTranspilerConfiguration.getInstance().getTranspilerCacheDirAsPath().resolve("src/broken.js.error")));
        String dot = Files.readString(outDir.resolve("app_entryEdges.dot"));
        Map<String, String> idToLabel = new HashMap<>();
        Map<String, String> labelToInternal = new TreeMap<>();
        Matcher vertex = VERTEX.matcher(dot);
        while (vertex.find()) {
            Map<String, String> attributes = attributes(vertex.group(2));
            idToLabel.put(vertex.group(1), attributes.get("label"));
            labelToInternal.put(attributes.get("label"), attributes.get("internal"));
        }
        Set<String> edges = new TreeSet<>();
        Matcher edge = EDGE.matcher(dot);
        // All vertices were collected in a separate pass first, so the order of edges in the file
        // does not matter.
        while (edge.find()) {
            // Each edge becomes "from -> to flag", using the labels recorded from the vertex
            // lines.
            edges.add(idToLabel.get(edge.group(1)) + " -> " + idToLabel.get(edge.group(2))
                    + " " + attributes(edge.group(3)).get("internal"));
        }

        // Every project file is internal, including the broken one and package.json. Only lib's
        // files are external, and lib's package.json does not appear.
        assertEquals(Map.of(
                "app-1.0.0/package.json", "true",
                "app-1.0.0/src/broken.js", "true",
                "app-1.0.0/src/helper.js", "true",
                "app-1.0.0/src/index.js", "true",
                "app-1.0.0/src/typed.ts", "true",
                "lib-2.0.0/bin/tool.js", "false",
                "lib-2.0.0/index.js", "false"), labelToInternal);
        // helper.js and the two lib files have no outgoing edges here.
        assertEquals(Set.of(
                "app-1.0.0/package.json -> lib-2.0.0/bin/tool.js false",
                "app-1.0.0/src/index.js -> app-1.0.0/src/helper.js true",
                "app-1.0.0/src/index.js -> lib-2.0.0/index.js false",
                "app-1.0.0/src/typed.ts -> app-1.0.0/src/helper.js true"), edges);
    }

    /**
     * Collects every name="value" pair in an attribute list; if a name repeats, its last value
     * wins.
     */
    private static Map<String, String> attributes(String list) {
        Map<String, String> result = new HashMap<>();
        Matcher attribute = ATTRIBUTE.matcher(list);
        while (attribute.find()) {
            result.put(attribute.group(1), attribute.group(2));
        }
        return result;
    }

    /**
     * Creates missing parent directories first, so nested paths such as node_modules/lib/bin can
     * be written.
     */
    private static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
