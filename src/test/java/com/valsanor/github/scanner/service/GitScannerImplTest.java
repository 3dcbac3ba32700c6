package com.valsanor.github.scanner.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.valsanor.github.scanner.connector.ws.service.impl.WsConnectorImpl;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.SupportedAgents;
import com.valsanor.github.scanner.utils.SCSLogContext;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.backend.BackendStandIn;

/**
 * The agent-engine SCA scan as ScanRunner runs it, against the backend stand-in.
 */
class GitScannerImplTest {
    @TempDir
    Path root;
    private BackendStandIn backend;
    private WsConnectorImpl ws;
    private Path repo;
    private String gsonSha1;
    private final SCSLogContext ctx = new SCSLogContext();

    @BeforeEach
    void startBackend() throws Exception {
        repo = writeRepository(root.resolve("repo"));
        // This is the SHA-1 of the Gson jar as lower-case hex, the form in which it is seeded in
        // vulnerabilities.json and later compared against the UPDATE body.
        gsonSha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(gsonJar())));
        Path data = Files.createDirectories(root.resolve("data"));
        // One vulnerable entity, JsonReader, is declared for the jar's hash. Main.java in the
        // repository constructs a JsonReader, which gives reachability a path to it.
        Files.writeString(data.resolve("vulnerabilities.json"), "[{\"sha1\":\"" + gsonSha1 + "\",\"vulnerabilities\":[{\"name\":\"CVE-1\","
                + "\"vulnerableEntities\":[{\"namespace\":\"com.google.gson.stream.\",\"className\":\"JsonReader\","
                + "\"element\":\"com.google.gson.stream.JsonReader\"}]}]}]");
        backend = new BackendStandIn(0, data);
        ws = new WsConnectorImpl();
        ws.init(wssUrl(), "key", "env");
        // The context id set here is what the UPDATE path ends with as ctxId=scan1.
        ctx.setRequestCtx("scan1");
    }

    @AfterEach
    void stopBackend() {
        backend.stop();
    }

    @Test
    void agentScanWithReachabilityUpdatesTheBackend() {
        // With buildTool.enable=false the scan runs without the psb step that the third test turns
        // on.
        ConfigurationMgr.loadConfiguration(new String[]{"buildTool.enable=false"});
        SourceControlScanRequest request = request();
        request.setEnableReachability(true);
        request.setReachabilityLanguages("JAVA");

        GitScannerImpl scanner = scan(request);

        assertTrue(scanner.isScanSucceeded());
        assertTrue(scanner.isUpdateSucceeded());
        JsonNode update = backend.getCalls("UPDATE").get(0).body();
        assertEquals("org-1", update.get("orgToken").asText());
        // The update goes to the agent endpoint, with the context id from setUp as its query
        // parameter.
        assertTrue(backend.getCalls("UPDATE").get(0).path().endsWith("/agent?ctxId=scan1"));
        JsonNode project = update.get("projects").get(0);
        JsonNode gson = project.get("dependencies").get(0);
        assertEquals(gsonSha1, gson.get("sha1").asText());
        assertEquals("SUCCESS", gson.get("vulnerabilityAnalysisResult").get("vulnerableElementsStatus").get("CVE-1").asText());
        // The scan tag team=core reaches the project as a tag whose value is core.
        assertEquals("core", project.get("projectTags").get(0).get("value").asText());
        assertEquals("abc123", update.get("extraProperties").get("commitId").asText());
        assertEquals("acme", update.get("extraProperties").get("owner").asText());
        assertEquals("org-1", backend.getCalls("SUMMARY_SCAN").get(0).body().get("orgToken").asText());
        // JAVA_RED_SHIELDS counts the one reachable CVE, CVE-1, which is reached through
        // JsonReader in Main.java.
        assertEquals("1", reachabilityResults().get("JAVA_RED_SHIELDS").asText());
    }

    /**
     * Expects JS_RED_SHIELDS of 2. Both packages share version 1.0.0 and the same entity name,
     * index.js, and each must still be counted once.
     */
    @Test
    void fileLevelDependenciesAreCountedEachByItsAdditionalSha1() throws Exception {
        // two used npm packages: their results have no sha1 to tell them apart
        write(repo.resolve("index.js"), "require('left');\nrequire('right');\n");
        List<String> vulnerabilities = new ArrayList<>();
        for (String lib : List.of("left", "right")) {
            write(repo.resolve("node_modules/" + lib + "/package.json"), "{\"name\":\"" + lib + "\",\"version\":\"1.0.0\",\"main\":\"index.js\"}");
            write(repo.resolve("node_modules/" + lib + "/index.js"), "module.exports = 1;\n");
            // %1$s reuses the single argument for groupId, artifactId and the CVE name, so left
            // gives CVE-left.
            vulnerabilities.add(String.format("{\"groupId\":\"%1$s\",\"artifactId\":\"%1$s\",\"version\":\"1.0.0\",\"vulnerabilities\":[{\"name\":\"CVE-%1$s\","
                    + "\"vulnerableEntities\":[{\"namespace\":\"\",\"className\":\"index.js\",\"element\":\"index.js\"}]}]}", lib));
        }
        backend.stop();
        Files.writeString(root.resolve("data/vulnerabilities.json"), "[" + String.join(",", vulnerabilities) + "]");
        backend = new BackendStandIn(0, root.resolve("data"));
        ws.init(wssUrl(), "key", "env");
        ConfigurationMgr.loadConfiguration(new String[]{"buildTool.enable=false"});
        SourceControlScanRequest request = request();
        request.setEnableReachability(true);
        request.setReachabilityLanguages("JAVA_SCRIPT");

        scan(request);

        assertEquals("2", reachabilityResults().get("JS_RED_SHIELDS").asText());
    }

    @Test
    void preScanBuilderRunsFirstAndItsResultsGoWithTheUpdate() throws Exception {
        ConfigurationMgr.loadConfiguration(new String[]{"buildTool.enable=true", "custom.psb.path=" + Paths.get("stubs/bin/psb").toAbsolutePath()});
        SourceControlScanRequest request = request();
        request.setDetailedScaResultsInfo(true);
        // The request carries its own configuration as a JSON string of property pairs.
        request.setConfigProperties("{\"npm.resolveDependencies\":\"false\"}");

        GitScannerImpl scanner = scan(request);

        assertTrue(scanner.isUpdateSucceeded());
        JsonNode update = backend.getCalls("UPDATE").get(0).body();
        // scaResults arrives as a JSON string inside extraProperties, so it has to be parsed a
        // second time.
        JsonNode scaResults = new ObjectMapper().readTree(update.get("extraProperties").get("scaResults").asText());
        // psb skipped npm as the request's configuration asks, and prepared python alone
        assertEquals(Map.of("PRE_STEP", 1), new ObjectMapper().convertValue(scaResults.get("totalSuccess"), Map.class));
        // No .psb folder may be left in the temp root after the scan.
        assertFalse(Files.exists(root.resolve(".psb")));
    }

    @Test
    void scanParametersThatAreNotJsonFailTheScan() {
        ConfigurationMgr.loadConfiguration(new String[]{"buildTool.enable=false"});
        SourceControlScanRequest request = request();
        // The scan parameters are bytes that are not JSON. The scan must return with
        // isScanSucceeded false, since an exception escaping scan() would fail the test.
        request.setScanParams("not json".getBytes(StandardCharsets.UTF_8));

        assertFalse(scan(request).isScanSucceeded());
    }

    private GitScannerImpl scan(SourceControlScanRequest request) {
        GitScannerImpl scanner = new GitScannerImpl(ws, wssUrl(), root.resolve("scanner.log").toString());
        scanner.scanDirectoryAndUpdate(ctx, request, repo.toFile());
        return scanner;
    }

    /**
     * The logs of the REACHABILITY_RESULTS echoLogs call.
     */
    private JsonNode reachabilityResults() {
        // Takes the first echoLogs call whose requestName is REACHABILITY_RESULTS and returns its
        // logs node. orElseThrow fails the test when no such call was recorded.
        return backend.getCalls("echoLogs").stream().map(BackendStandIn.Call::body)
                .filter(body -> "REACHABILITY_RESULTS".equals(body.path("requestName").asText())).findFirst().orElseThrow().get("logs");
    }

    private String wssUrl() {
        return "http://127.0.0.1:" + backend.getPort();
    }

    /**
     * Also used by ScaWrapperTest. It builds a BOLT_4_OP_GITHUB_SCANNER request whose org token,
     * commit id, owner and scan tag are the values the assertions look for.
     */
    static SourceControlScanRequest request() {
        SourceControlScanRequest request = new SourceControlScanRequest();
        request.setRequestOrigin(SupportedAgents.BOLT_4_OP_GITHUB_SCANNER.value());
        request.setOrgToken("org-1");
        request.setUserKey("user-key");
        request.setProjectToken("proj-1");
        request.setOwner("acme");
        request.setRepository("repo");
        request.setHookName("main");
        request.setCommitId("abc123");
        request.setLogContext("scan1");
        request.setScanTags(Map.of("team", "core"));
        return request;
    }

    /**
     * A repository with Java (source and a jar), JavaScript and Python files.
     */
    static Path writeRepository(Path repo) throws Exception {
        // Also used by ScaWrapperTest. The Gson jar is copied under lib, and Main.java, index.js
        // and app.py each use one library: Gson, lodash declared in package.json, and requests
        // listed in requirements.txt.
        Files.createDirectories(repo.resolve("lib"));
        Files.copy(gsonJar(), repo.resolve("lib").resolve(gsonJar().getFileName()));
        write(repo.resolve("src/main/java/my/app/Main.java"), "package my.app;\nimport com.google.gson.stream.JsonReader;\n"
                + "public class Main { static Object read(java.io.Reader in) { return new JsonReader(in); } }\n");
        write(repo.resolve("package.json"), "{\"name\":\"web\",\"version\":\"1.0.0\",\"dependencies\":{\"lodash\":\"^4.17.21\"}}");
        write(repo.resolve("index.js"), "const _ = require('lodash');\nconsole.log(_.head([1]));\n");
        write(repo.resolve("requirements.txt"), "requests==2.31.0\n");
        write(repo.resolve("app.py"), "import requests\nrequests.get('http://127.0.0.1')\n");
        return repo;
    }

    private static Path gsonJar() throws Exception {
        // Finds the jar that Gson was loaded from through its code source, so the repository holds
        // the same file whose hash was seeded.
        return Paths.get(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private static void write(Path file, String content) throws IOException {
        // Parent folders are created first, so nested paths such as node_modules/left/index.js can
        // be written in one call.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
