/*
 * Drives PrioritizeClient end to end for each language against an in-process HTTP backend, then
 * checks the enriched dependencies and the JSON files the client writes to the output folder. Each
 * test lays out a small application and dependency on disk with write, describes the dependency
 * with javaDep or fileDep, and maps its hash to vulnerabilities built by vul. prioritize starts a
 * backend that answers the /agent lookup from that map, runs the client and stops the backend.
 * traceOf then checks that exactly one of two listed vulnerabilities is reached, by a single trace
 * that ends in application code.
 */
package com.soltavex.prioritize.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.Language;
import com.soltavex.prioritize.common.utils.TempDirUtils;
import com.sun.net.httpserver.HttpServer;

import io.mend.analysis.utils.Configuration;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.via.api.CodeInvocation;
import org.lorlerix.agent.via.api.InvocationType;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.agent.via.api.VulnerableElement;

/**
 * Runs the reachability jobs the way the scanner's ReachabilityUtils does, with the vulnerable
 * entities lookup answered by a backend on 127.0.0.1.
 */
class PrioritizeClientTest {

    /**
     * Every /agent request body is kept in arrival order; JUnit Jupiter makes a new instance per
     * test method by default, so each test starts with an empty list.
     */
    private final List<JsonObject> lookups = new ArrayList<>();

    @Test
    void allFiveLanguageContextsStart(@TempDir Path src) throws Exception {
        // No dependencies and no vulnerabilities: only the start of each language context is
        // checked.
        prioritize(EnumSet.allOf(Language.class), List.of(), src, Map.of());

        JsonObject metrics = readOutput("scanMetrics.json").getAsJsonObject();
        // Each language gets its own entry in scanMetrics.json, and none may report an invalid
        // dependency.
        assertEquals(Set.of("JAVA", "JAVA_SCRIPT", "PYTHON", "DOTNET", "CPP"), metrics.keySet());
        metrics.keySet().forEach(language ->
                assertFalse(metrics.getAsJsonObject(language).get("invalidDepFailure").getAsBoolean()));
    }

    @Test
    void javaTracesTheUsedVulnerableClassFromTheApplication(@TempDir Path src) throws Exception {
        // Main constructs a Gson object, which is the application's only link into the jar.
        write(src, "src/main/java/my/app/Main.java",
                "package my.app;\nimport com.google.gson.Gson;\npublic class Main { Object gson = new Gson(); }\n");
        // The jar that holds the Gson class on the test classpath is analysed and hashed as a real
        // dependency.
        File jar = new File(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        DependencyInfo gson = javaDep("com.google.code.gson", "gson", sha1(jar.toPath()), jar.getPath(), src);
        // a test-scoped jar that was never fetched is left out instead of failing the language
        DependencyInfo testJar = javaDep("org.example", "missing", "00112233445566778899aabbccddeeff00112233",
                src.resolve("missing.jar").toString(), src);
        // Marked test-scoped, and its systemPath names a file that is never written.
        testJar.setScope("test");
        // The lookup is keyed by the jar's sha1: JsonReader is expected to be reached through
        // Gson's own classes and JsonStreamParser not.
        Map<String, JsonArray> vuls = Map.of(gson.getSha1(), vuls(
                vul("CVE-1", "com.google.gson.stream.", "JsonReader", null),
                vul("CVE-2", "com.google.gson.", "JsonStreamParser", null)));

        Collection<DependencyInfo> enriched = prioritize(EnumSet.of(Language.JAVA), List.of(gson, testJar), src, vuls);

        // The trace runs from the vulnerable class first to the application class last.
        List<String> trace = traceOf(find(enriched, gson.getSha1()), "CVE-1", "CVE-2");
        assertEquals("com.google.gson.stream.JsonReader", trace.get(0));
        assertEquals("my.app.Main", Iterables.getLast(trace));
        // The org token given in prioritize's configuration is sent in the lookup request.
        assertEquals("org-token", lookups.get(0).get("orgToken").getAsString());

        String results = readOutput("results.json").toString();
        // Each vulnerability's shield is written to results.json, REACHABLE for the traced one and
        // UNREACHABLE for the other.
        assertTrue(results.contains("{\"vulId\":\"CVE-1\",\"shield\":\"REACHABLE\""), results);
        assertTrue(results.contains("{\"vulId\":\"CVE-2\",\"shield\":\"UNREACHABLE\""), results);
        // The missing test-scoped jar does not mark the Java language as failed.
        assertFalse(readOutput("scanMetrics.json").getAsJsonObject().getAsJsonObject("JAVA").get("invalidDepFailure").getAsBoolean());
    }

    @Test
    void javaScriptTracesTheUsedVulnerableFileFromTheApplication(@TempDir Path src) throws Exception {
        // The application declares lib and calls lib.parse, which lib's index.js takes from
        // parse.js.
        write(src, "package.json", "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"lib\":\"2.0.0\"}}",
                "index.js", "const lib = require('lib');\nlib.parse('x');\n");
        Path lib = src.resolve("node_modules/lib");
        write(lib, "package.json", "{\"name\":\"lib\",\"version\":\"2.0.0\",\"main\":\"index.js\"}",
                "index.js", "module.exports = { parse: require('./parse.js') };\n",
                "parse.js", "module.exports = function (s) { return s; };\n",
                "unused.js", "module.exports = 1;\n");
        // The sha1 of the whole lib folder goes to additionalSha1, systemPath is lib's
        // package.json and the manifest is the application's package.json.
        DependencyInfo libDep = fileDep(DependencyType.NPM, "lib", "2.0.0", sha1(lib), lib.resolve("package.json"), src.resolve("package.json"));
        // Keyed by additionalSha1, since fileDep never sets sha1; unused.js is not required by any
        // file.
        Map<String, JsonArray> vuls = Map.of(libDep.getAdditionalSha1(), vuls(vul("CVE-4", "", "parse.js", null), vul("CVE-5", "", "unused.js", null)));

        Collection<DependencyInfo> enriched = prioritize(EnumSet.of(Language.JAVA_SCRIPT), List.of(libDep), src, vuls);

        // Trace entries are named "name-version/relative path", from the vulnerable file up to the
        // application file.
        assertEquals(List.of("lib-2.0.0/parse.js", "lib-2.0.0/index.js", "app-1.0.0/index.js"),
                traceOf(Iterables.getOnlyElement(enriched), "CVE-4", "CVE-5"));
    }

    @Test
    void pythonTracesTheUsedVulnerableFileFromTheApplication(@TempDir Path tmp) throws Exception {
        // The application and site-packages are sibling folders, so installed packages lie outside
        // the scanned source tree.
        Path src = tmp.resolve("app");
        write(src, "main.py", "from reqlib import api\napi.get()\n");
        Path site = tmp.resolve("site-packages");
        // top_level.txt names the import package, and RECORD lists its files in the
        // comma-separated layout with empty hash and size fields.
        write(site, "reqlib/__init__.py", "",
                "reqlib/api.py", "from . import core\ndef get():\n    return core.fetch()\n",
                "reqlib/core.py", "def fetch():\n    return 1\n",
                "reqlib/unused.py", "X = 1\n",
                "reqlib-2.0.dist-info/top_level.txt", "reqlib\n",
                "reqlib-2.0.dist-info/RECORD", "reqlib/__init__.py,,\nreqlib/api.py,,\nreqlib/core.py,,\nreqlib/unused.py,,\n");
        // systemPath points at the dist-info folder, and the hash covers every file under
        // site-packages.
        DependencyInfo reqlib = fileDep(DependencyType.PYTHON, "reqlib", "2.0", sha1(site), site.resolve("reqlib-2.0.dist-info"), src.resolve("requirements.txt"));
        // extraData gives each vulnerable module's file path inside the package, as a JSON string.
        Map<String, JsonArray> vuls = Map.of(reqlib.getAdditionalSha1(), vuls(
                vul("CVE-6", "reqlib", "reqlib.core", "{\"relativePath\":\"reqlib/core.py\"}"),
                vul("CVE-7", "reqlib", "reqlib.unused", "{\"relativePath\":\"reqlib/unused.py\"}")));

        Collection<DependencyInfo> enriched = prioritize(EnumSet.of(Language.PYTHON), List.of(reqlib), src, vuls);

        assertEquals(List.of("reqlib-2.0/reqlib/core.py", "reqlib-2.0/reqlib/api.py", "app/main.py"),
                traceOf(Iterables.getOnlyElement(enriched), "CVE-6", "CVE-7"));
    }

    @Test
    void dotnetTracesTheVulnerableTypeUsedThroughADependencyDll(@TempDir Path tmp) throws Exception {
        // A one-file C# project whose Main calls Api.Run, which calls Parser.Parse inside the
        // library.
        Path src = tmp.resolve("app");
        write(src, "App.csproj", "<Project Sdk=\"Microsoft.NET.Sdk\"></Project>\n",
                "Program.cs", "using VulnLib;\nnamespace MyApp {\n  public class Program {\n"
                        + "    public static void Main(string[] args) { new Api().Run(args[0]); }\n  }\n}\n");
        // The library source is written outside the application folder, so its types reach the
        // analysis only through the compiled DLL.
        write(tmp, "Lib.cs", "namespace VulnLib {\n  public class Parser { public static string Parse(string s) { return s; } }\n"
                + "  public class Api { public string Run(string s) { return Parser.Parse(s); } }\n  public class Unused { }\n}\n");
        // A package folder laid out as name/version, holding an empty .nupkg and a
        // lib/netstandard2.0 folder for the DLL.
        Path pkg = tmp.resolve("nuget/vulnlib/1.0.0");
        write(pkg, "vulnlib.1.0.0.nupkg", "");
        Files.createDirectories(pkg.resolve("lib/netstandard2.0"));
        // The mcs compiler must be on the PATH; a nonzero exit code fails the test at the next
        // line.
        Process mcs = new ProcessBuilder("mcs", "-target:library", "-out:" + pkg.resolve("lib/netstandard2.0/VulnLib.dll"),
                tmp.resolve("Lib.cs").toString()).inheritIO().start();
        assertEquals(0, mcs.waitFor());
        // No additionalSha1 is given; sha1 is set on the next line only after the DLL exists, so
        // the folder hash includes it.
        DependencyInfo vulnLib = fileDep(DependencyType.NUGET, "VulnLib", "1.0.0", null, pkg.resolve("vulnlib.1.0.0.nupkg"), src.resolve("App.csproj"));
        vulnLib.setSha1(sha1(pkg));
        // The namespace ends with a dot so that namespace plus className gives "VulnLib.Parser".
        Map<String, JsonArray> vuls = Map.of(vulnLib.getSha1(), vuls(vul("CVE-8", "VulnLib.", "Parser", null), vul("CVE-9", "VulnLib.", "Unused", null)));
        // a file another job keeps in the analysis engine's shared temp folder
        Path othersFile = Files.writeString(Configuration.getInstance().getTempDirAsPath().resolve("other-job.txt"), "");

        Collection<DependencyInfo> enriched = prioritize(EnumSet.of(Language.DOTNET), List.of(vulnLib), src, vuls);

        assertEquals(List.of("VulnLib.Parser", "VulnLib.Api", "MyApp.Program"), traceOf(Iterables.getOnlyElement(enriched), "CVE-8", "CVE-9"));
        // The run must leave files it did not create in that shared temp folder in place.
        assertTrue(Files.exists(othersFile));
    }

    @Test
    void cppTracesTheVulnerableFileReachedThroughAConanDependencyHeader(@TempDir Path tmp) throws Exception {
        Path src = tmp.resolve("app");
        // main.cpp includes parser.hpp, which includes detail/scan.hpp.
        write(src, "src/main.cpp", "#include <vuln/parser.hpp>\nint main(int c, char** v) { return vuln::parse(v[0]); }\n");
        Path pkg = tmp.resolve("conan/p/vuln5f2e1");
        // A package folder with an e folder holding conandata.yml and an s folder holding the
        // sources.
        write(pkg, "e/conandata.yml", "sources: {}\n",
                "s/src/vuln/parser.hpp", "#pragma once\n#include \"detail/scan.hpp\"\nnamespace vuln { inline int parse(const char* s) { return scan(s); } }\n",
                "s/src/vuln/detail/scan.hpp", "#pragma once\nnamespace vuln { inline int scan(const char* s) { return s[0]; } }\n",
                "s/src/vuln/unused.cpp", "namespace vuln { int unused() { return 0; } }\n");
        // systemPath is the e folder, while the hash covers the whole package folder.
        DependencyInfo vuln = fileDep(DependencyType.CONAN, "vuln", "1.0", sha1(pkg), pkg.resolve("e"), src.resolve("conanfile.txt"));
        // The namespace is the folder path below s written with dots, and className is the file
        // name.
        Map<String, JsonArray> vuls = Map.of(vuln.getAdditionalSha1(), vuls(vul("CVE-10", "src.vuln.detail", "scan.hpp", null),
                vul("CVE-11", "src.vuln", "unused.cpp", null)));

        Collection<DependencyInfo> enriched = prioritize(EnumSet.of(Language.CPP), List.of(vuln), src, vuls);

        // Entries are named "name-version/path below s", here ending at the application's
        // main.cpp.
        assertEquals(List.of("vuln-1.0/src/vuln/detail/scan.hpp", "vuln-1.0/src/vuln/parser.hpp", "app/src/main.cpp"),
                traceOf(Iterables.getOnlyElement(enriched), "CVE-10", "CVE-11"));
    }

    @Test
    void javaTracesFromAnApplicationCheckedOutUnderAFolderNamedTest(@TempDir Path tmp) throws Exception {
        // The application sits under a folder named test; its class must still count as
        // application code at the end of the trace.
        Path src = tmp.resolve("test/app");
        write(src, "src/main/java/my/app/Main.java",
                "package my.app;\nimport com.google.gson.Gson;\npublic class Main { Object gson = new Gson(); }\n");
        File jar = new File(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        DependencyInfo gson = javaDep("com.google.code.gson", "gson", sha1(jar.toPath()), jar.getPath(), src);
        Map<String, JsonArray> vuls = Map.of(gson.getSha1(), vuls(
                vul("CVE-1", "com.google.gson.stream.", "JsonReader", null),
                vul("CVE-2", "com.google.gson.", "JsonStreamParser", null)));

        Collection<DependencyInfo> enriched = prioritize(EnumSet.of(Language.JAVA), List.of(gson), src, vuls);

        assertEquals("my.app.Main", Iterables.getLast(traceOf(Iterables.getOnlyElement(enriched), "CVE-1", "CVE-2")));
    }

    @Test
    void javaScriptTracesAVulnerableFileOfAScopedPackageUsedThroughADependency(@TempDir Path src) throws Exception {
        write(src, "package.json", "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"lib\":\"2.0.0\"}}",
                "index.js", "const lib = require('lib');\nlib.parse('x');\n");
        Path lib = src.resolve("node_modules/lib");
        // lib requires the scoped package @scope/inner, whose index.js requires parse.js.
        write(lib, "package.json", "{\"name\":\"lib\",\"version\":\"2.0.0\",\"main\":\"index.js\",\"dependencies\":{\"@scope/inner\":\"3.0.0\"}}",
                "index.js", "module.exports = { parse: require('@scope/inner') };\n");
        Path inner = src.resolve("node_modules/@scope/inner");
        write(inner, "package.json", "{\"name\":\"@scope/inner\",\"version\":\"3.0.0\",\"main\":\"index.js\"}",
                "index.js", "module.exports = require('./parse.js');\n",
                "parse.js", "module.exports = function (s) { return s; };\n",
                "unused.js", "module.exports = 1;\n");
        DependencyInfo libDep = fileDep(DependencyType.NPM, "lib", "2.0.0", sha1(lib), lib.resolve("package.json"), src.resolve("package.json"));
        DependencyInfo innerDep = fileDep(DependencyType.NPM, "@scope/inner", "3.0.0", sha1(inner), inner.resolve("package.json"), src.resolve("package.json"));
        // The inner package is recorded as a child of lib, and the enriched result keeps that
        // nesting.
        libDep.getChildren().add(innerDep);
        // Keyed by the inner package's hash, since the vulnerable files live there.
        Map<String, JsonArray> vuls = Map.of(innerDep.getAdditionalSha1(), vuls(vul("CVE-12", "", "parse.js", null), vul("CVE-13", "", "unused.js", null)));

        Collection<DependencyInfo> enriched = prioritize(EnumSet.of(Language.JAVA_SCRIPT), List.of(libDep), src, vuls);

        DependencyInfo enrichedInner = Iterables.getOnlyElement(Iterables.getOnlyElement(enriched).getChildren());
        // Scoped names keep their scope in trace entries, e.g. "@scope/inner-3.0.0/parse.js".
        assertEquals(List.of("@scope/inner-3.0.0/parse.js", "@scope/inner-3.0.0/index.js", "lib-2.0.0/index.js", "app-1.0.0/index.js"),
                traceOf(enrichedInner, "CVE-12", "CVE-13"));
    }

    @Test
    void cppTracesAnApplicationCheckedOutBelowABuildFolder(@TempDir Path tmp) throws Exception {
        // Both the application and the package folder lie below a folder named build.
        Path src = tmp.resolve("build/app");
        write(src, "src/main.cpp", "#include <vuln/parser.hpp>\nint main(int c, char** v) { return vuln::parse(v[0]); }\n");
        Path pkg = tmp.resolve("build/conan/p/vuln5f2e1");
        write(pkg, "e/conandata.yml", "sources: {}\n",
                "s/src/vuln/parser.hpp", "#pragma once\nnamespace vuln { inline int parse(const char* s) { return s[0]; } }\n",
                "s/src/vuln/unused.cpp", "namespace vuln { int unused() { return 0; } }\n");
        DependencyInfo vuln = fileDep(DependencyType.CONAN, "vuln", "1.0", sha1(pkg), pkg.resolve("e"), src.resolve("conanfile.txt"));
        Map<String, JsonArray> vuls = Map.of(vuln.getAdditionalSha1(), vuls(vul("CVE-10", "src.vuln", "parser.hpp", null),
                vul("CVE-11", "src.vuln", "unused.cpp", null)));

        Collection<DependencyInfo> enriched = prioritize(EnumSet.of(Language.CPP), List.of(vuln), src, vuls);

        assertEquals(List.of("vuln-1.0/src/vuln/parser.hpp", "app/src/main.cpp"),
                traceOf(Iterables.getOnlyElement(enriched), "CVE-10", "CVE-11"));
    }

    @Test
    void anInvalidSystemPathSkipsTheLanguage(@TempDir Path src) throws Exception {
        // systemPath names a jar that is never written.
        DependencyInfo gone = javaDep("com.example", "gone", "ffeeddccbbaa99887766554433221100ffeeddcc",
                src.resolve("gone.jar").toString(), src);

        Collection<DependencyInfo> enriched = prioritize(EnumSet.of(Language.JAVA), List.of(gone), src,
                Map.of(gone.getSha1(), vuls(vul("CVE-3", "com.example.", "Gone", null))));

        // The dependency comes back without an analysis result, and the Java metrics record the
        // invalid dependency.
        assertNull(Iterables.getOnlyElement(enriched).getVulnerabilityAnalysisResult());
        assertTrue(readOutput("scanMetrics.json").getAsJsonObject().getAsJsonObject("JAVA").get("invalidDepFailure").getAsBoolean());
    }

    /**
     * Builds the client and its configuration as ReachabilityUtils.getPrioritizeClient does.
     */
    private Collection<DependencyInfo> prioritize(Set<Language> languages, Collection<DependencyInfo> deps, Path src,
                                                  Map<String, JsonArray> vulsByHash) throws IOException {
        // A fresh backend per run, stopped in finally so its port is released even when the client
        // throws.
        HttpServer backend = backend(vulsByHash);
        try {
            String wssUrl = "http://127.0.0.1:" + backend.getAddress().getPort();
            // The lookup URL is the backend's /agent path, the only path it answers with 200.
            PrioritizeRequest.Configuration configuration = new PrioritizeRequest.Configuration("org-token", "user-key", wssUrl + "/agent");
            configuration.setCloudStorage(true);
            configuration.setS3Config(new PrioritizeRequest.S3Config());
            return new PrioritizeClient(languages, deps, src, configuration).prioritize();
        } finally {
            backend.stop(0);
        }
    }

    /**
     * Answers the lookup with the vulnerabilities listed under a dependency's sha1 or
     * additionalSha1; the graph cache calls get 404.
     */
    private HttpServer backend(Map<String, JsonArray> vulsByHash) throws IOException {
        // Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
        // leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Stays empty for every path but /agent, which makes the reply a 404 with no body.
            byte[] answer = new byte[0];
            if (exchange.getRequestURI().getPath().equals("/agent")) {
                JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                lookups.add(request);
                JsonArray deps = new JsonArray();
                for (JsonElement element : request.getAsJsonArray("dependencies")) {
                    JsonObject dep = element.getAsJsonObject();
                    JsonObject answered = new JsonObject();
                    answered.add("id", dep.get("id"));
                    // A dependency's sha1 entry wins over its additionalSha1 entry; with neither
                    // in the map, the answer is an empty vulnerabilities array.
                    JsonArray bySha1 = dep.get("sha1").isJsonNull() ? null : vulsByHash.get(dep.get("sha1").getAsString());
                    JsonArray byAdditional = dep.get("additionalSha1").isJsonNull() ? null : vulsByHash.get(dep.get("additionalSha1").getAsString());
                    answered.add("vulnerabilities", bySha1 != null ? bySha1 : byAdditional != null ? byAdditional : new JsonArray());
                    deps.add(answered);
                }
                JsonObject response = new JsonObject();
                response.add("dependencies", deps);
                answer = response.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
            }
            // A length of -1 sends no body, so the 404 reply carries none and writing the empty
            // array adds nothing.
            exchange.sendResponseHeaders(answer.length > 0 ? 200 : 404, answer.length > 0 ? answer.length : -1);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static JsonArray vuls(JsonObject... vuls) {
        JsonArray result = new JsonArray();
        for (JsonObject vul : vuls) {
            result.add(vul);
        }
        return result;
    }

    /**
     * element joins namespace and className as given, e.g. "com.google.gson.stream." and
     * "JsonReader" give "com.google.gson.stream.JsonReader", and "" and "parse.js" give
     * "parse.js"; a null extraData is stored as JSON null.
     */
    private static JsonObject vul(String name, String namespace, String className, String extraData) {
        JsonObject entity = new JsonObject();
        entity.addProperty("namespace", namespace);
        entity.addProperty("className", className);
        entity.addProperty("element", namespace + className);
        entity.addProperty("extraData", extraData);
        JsonObject vul = new JsonObject();
        vul.addProperty("name", name);
        vul.add("vulnerableEntities", vuls(entity));
        return vul;
    }

    /**
     * A Maven jar at version 1.0, whose manifest is a pom.xml at the application root; the file
     * need not exist.
     */
    private static DependencyInfo javaDep(String groupId, String artifactId, String sha1, String systemPath, Path src) {
        DependencyInfo dep = new DependencyInfo();
        dep.setGroupId(groupId);
        dep.setArtifactId(artifactId);
        dep.setVersion("1.0");
        dep.setSha1(sha1);
        dep.setSystemPath(systemPath);
        dep.setType("jar");
        dep.setDependencyType(DependencyType.MAVEN);
        dep.setDependencyFile(src.resolve("pom.xml").toString());
        return dep;
    }

    /**
     * groupId and artifactId both take the package name, and sha1 is left unset, so lookups for
     * these dependencies rely on additionalSha1 unless sha1 is set afterwards.
     */
    private static DependencyInfo fileDep(DependencyType type, String name, String version, String additionalSha1,
                                          Path systemPath, Path manifest) {
        DependencyInfo dep = new DependencyInfo();
        dep.setGroupId(name);
        dep.setArtifactId(name);
        dep.setVersion(version);
        dep.setAdditionalSha1(additionalSha1);
        dep.setSystemPath(systemPath.toString());
        dep.setDependencyType(type);
        dep.setDependencyFile(manifest.toString());
        return dep;
    }

    private static DependencyInfo find(Collection<DependencyInfo> deps, String hash) {
        // The first dependency whose sha1 or additionalSha1 equals the hash; orElseThrow fails the
        // test when none does.
        return deps.stream().filter(dep -> hash.equals(dep.getSha1()) || hash.equals(dep.getAdditionalSha1())).findFirst().orElseThrow();
    }

    /**
     * The one trace of the reached vulnerability, from the vulnerable element back to the
     * application; the other vulnerability comes out unreached.
     */
    private static List<String> traceOf(DependencyInfo dep, String reached, String unreached) {
        VulnerabilityAnalysisResult result = dep.getVulnerabilityAnalysisResult();
        // The unreached vulnerability must also be analysed successfully, with an empty list of
        // vulnerable elements.
        assertEquals(VulnerabilityAnalysisResult.Status.SUCCESS, result.getVulnerableElementsStatus().get(unreached));
        assertTrue(result.getVulnerableElements().get(unreached).isEmpty());
        assertEquals(VulnerabilityAnalysisResult.Status.SUCCESS, result.getVulnerableElementsStatus().get(reached));
        // Exactly one vulnerable element and one trace are allowed; getOnlyElement throws
        // otherwise.
        VulnerableElement vulnerableElement = Iterables.getOnlyElement(result.getVulnerableElements().get(reached));
        List<CodeInvocation> trace = Iterables.getOnlyElement(vulnerableElement.getVulnerabilityTraces()).getCodeInvocations();
        assertEquals(InvocationType.APPLICATION, Iterables.getLast(trace).getInvocationType());
        // Only method names are compared, which hold class names or file identifiers depending on
        // the language.
        return trace.stream().map(CodeInvocation::getMethodName).toList();
    }

    private static JsonElement readOutput(String name) throws IOException {
        // The client writes its output files to TempDirUtils.outDir().
        return JsonParser.parseString(Files.readString(TempDirUtils.outDir().resolve(name)));
    }

    private static void write(Path dir, String... namesAndContents) throws IOException {
        // The arguments come in name and content pairs; a name given without content makes
        // namesAndContents[i + 1] throw.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            Path file = dir.resolve(namesAndContents[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, namesAndContents[i + 1]);
        }
    }

    /**
     * The hash of a file, or of a folder's files; the graph cache is keyed by it.
     */
    private static String sha1(Path path) throws Exception {
        // Files are hashed in sorted path order so the result does not depend on walk order; each
        // relative path is hashed before its bytes.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (Stream<Path> files = Files.walk(path)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                // For a single file, Files.walk yields just that file, whose path relative to
                // itself is empty, so only its content is hashed.
                digest.update(path.relativize(file).toString().getBytes(StandardCharsets.UTF_8));
                digest.update(Files.readAllBytes(file));
            }
        }
        // HexFormat gives lowercase hex, 40 characters for a SHA-1 digest.
        return HexFormat.of().formatHex(digest.digest());
    }
}
