package com.valsanor.github.scanner.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valsanor.github.scanner.connector.ws.service.impl.WsConnectorImpl;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.configuration.SastTimeoutConfiguration.Type;
import com.valsanor.github.scanner.model.queue.PhaseStatus;
import com.valsanor.github.scanner.model.queue.PublishResultsMsg;
import com.valsanor.github.scanner.model.queue.ScmPhase;
import com.valsanor.github.scanner.model.sast.RepoTimeouts;
import com.valsanor.github.scanner.model.sast.SastScanConfig;
import com.valsanor.github.scanner.utils.SCSLogContext;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.backend.BackendStandIn;

class SastScannerTest {
    private final SCSLogContext ctx = new SCSLogContext();
    private BackendStandIn backend;
    private WsConnectorImpl ws;
    private String wssUrl;
    private File repo;

    @BeforeEach
    void setUp(@TempDir Path data, @TempDir Path repoDir) throws IOException {
        Files.writeString(data.resolve("agent-configurations.json"), "{\"org\":{\"sastToken\":\"sast-tok\"}}");
        // The rules map counts to routing keys: more than 1000 lines of code gives key 3, and two
        // files or more gives key 2.
        Files.writeString(data.resolve("routing.json"), "{\"rules\":[{\"type\":\"linesOfCode\",\"operator\":\">\",\"value\":\"1000\",\"routingKey\":\"3\"},"
                + "{\"type\":\"files\",\"operator\":\">=\",\"value\":\"2\",\"routingKey\":\"2\"}]}");
        backend = new BackendStandIn(0, data);
        wssUrl = "http://127.0.0.1:" + backend.getPort();
        ws = new WsConnectorImpl();
        ws.init(wssUrl, "key", "env");
        // This scanner's routing group is 1, which is the routing key that request() sets.
        ConfigurationMgr.loadConfiguration(new String[]{"scm.sast.routing.group=1"});
        // The status list lives in a singleton, so entries left by earlier tests are cleared
        // first.
        PublishResultsMsg.getInstance().getStatus().clear();
        Files.createDirectories(repoDir.resolve("src"));
        // Run.java has six lines, one of them a comment, so the count sent is one file and five
        // lines of code.
        Files.writeString(repoDir.resolve("src/Run.java"), "class Run {\n    // runs a command\n    void run(String cmd) throws Exception {\n"
                + "        Runtime.getRuntime().exec(cmd);\n    }\n}\n");
        repo = repoDir.toFile();
    }

    @AfterEach
    void stopBackend() {
        backend.stop();
    }

    @Test
    void clocCountsRouteTheRequestAndOnlyAnotherKeyEndsIt() throws IOException {
        SastClocScanner cloc = new SastClocScanner(ws, wssUrl);
        cloc.scanDirectoryAndUpdate(ctx, request(), repo);
        JsonNode sent = backend.getCalls("getSourceControlScanRoutingKey").get(0).body();
        assertEquals(1, sent.get("files").asInt());
        assertEquals(5, sent.get("linesOfCode").asInt());
        assertTrue(cloc.isScanSucceeded());
        // One file and five lines match neither rule, and isUpdateSucceeded stays false even
        // though the scan succeeded.
        assertFalse(cloc.isUpdateSucceeded());

        // Adding Other.java makes two files, which meets the files >= 2 rule and routes the
        // request to key 2.
        Files.writeString(repo.toPath().resolve("src/Other.java"), "class Other {\n}\n");
        cloc = new SastClocScanner(ws, wssUrl);
        cloc.scanDirectoryAndUpdate(ctx, request(), repo);
        assertTrue(cloc.isUpdateSucceeded());
    }

    @Test
    void scanResultIsPublishedToTheSastQueue() throws IOException {
        // A hard-coded password in a Python file gives the secrets scan something to find.
        Files.writeString(repo.toPath().resolve("src/app.py"), "password = \"hunter2-secret\"\n");
        SourceControlScanRequest request = request();
        request.setEnableSecretsScan(true);
        SastScanner scanner = new SastScanner(ws, wssUrl);
        scanner.scanDirectoryAndUpdate(ctx, request, repo);
        assertTrue(scanner.isScanSucceeded());
        assertTrue(scanner.isUpdateSucceeded());

        // The result goes to the sastpublishresults queue, and the message itself is a JSON string
        // that is parsed again.
        JsonNode call = backend.getCalls("addQueueMessage").get(0).body();
        assertEquals("sastpublishresults", call.get("queueName").asText());
        JsonNode message = new ObjectMapper().readTree(call.get("message").asText());
        String scanId = message.get("sastScanId").asText();
        // The results URL is the backend URL, then /sast/app/scans/, then the scan id from the
        // same message.
        assertEquals(wssUrl + "/sast/app/scans/" + scanId, message.get("sastResultsUrl").asText());
        assertEquals("SAST", message.get("scanType").asText());
        assertEquals("develop", message.get("baseBranch").asText());
        // The repository now holds two files, Run.java and app.py, and each contributes one
        // finding.
        assertEquals("2 findings in 2 files", message.get("extraData").get("SCANNING").asText());
        // Matches the EnvDerived type that an empty RepoTimeouts gets in the last test, since
        // request() passes an empty SastScanConfig.
        assertEquals("envderived", message.get("extraData").get("timeoutConfiguration").asText());
    }

    @Test
    void failedCliMarksTheScanFailedWithItsPhaseStatus() {
        SourceControlScanRequest request = request();
        // This org has no sastToken in agent-configurations.json, so the CLI reports that it is
        // not authenticated and exits with 1.
        request.setUserOrgToken("org-without-sast-token");
        SastScanner scanner = new SastScanner(ws, wssUrl);
        scanner.scanDirectoryAndUpdate(ctx, request, repo);
        assertFalse(scanner.isScanSucceeded());
        assertFalse(scanner.isUpdateSucceeded());
        // The failure is recorded as a SCANNING phase status in the shared message, and no queue
        // message is sent.
        PhaseStatus status = PublishResultsMsg.getInstance().getStatus().get(0);
        assertEquals(ScmPhase.SCANNING, status.getErrorType());
        assertEquals(1, status.getExitCode());
        assertTrue(status.getMessage().contains("not authenticated"), status.getMessage());
        assertTrue(backend.getCalls("addQueueMessage").isEmpty());
    }

    /**
     * Each case passes 240 as the second argument, and the repository's timeouts are taken only
     * when they are consistent with one another and with that value.
     */
    @Test
    void repositoryTimeoutsAreUsedOnlyWhenTheyFitTogether() {
        // With no repository timeouts set, the environment's values stay in use.
        assertEquals(Type.EnvDerived, SastScanner.getTimeoutConfiguration(new RepoTimeouts(), 240).getType());
        // 60 per scan and 1 per file, with no per-language value, fit under 240.
        assertEquals(Type.RepoSpecified, SastScanner.getTimeoutConfiguration(timeouts(60, null, 1), 240).getType());
        // The per-scan value 300 is larger than 240.
        assertEquals(Type.Misconfigured, SastScanner.getTimeoutConfiguration(timeouts(300, 10, 1), 240).getType());
        // The per-file value 20 is larger than the per-language value 10.
        assertEquals(Type.Misconfigured, SastScanner.getTimeoutConfiguration(timeouts(60, 10, 20), 240).getType());
        // A per-language value of 0 is also Misconfigured.
        assertEquals(Type.Misconfigured, SastScanner.getTimeoutConfiguration(timeouts(60, 0, null), 240).getType());
    }

    /**
     * The parameters are boxed Integers, so any limit can be left null as unset.
     */
    private static RepoTimeouts timeouts(Integer perScan, Integer perLanguage, Integer perFile) {
        RepoTimeouts timeouts = new RepoTimeouts();
        timeouts.setPerScan(perScan);
        timeouts.setPerLanguage(perLanguage);
        timeouts.setPerFile(perFile);
        return timeouts;
    }

    /**
     * A minimal SAST request. Routing key 1 equals the configured group, develop is the base
     * branch that the queue message repeats, and userOrgToken org is the one seeded with a
     * sastToken.
     */
    private static SourceControlScanRequest request() {
        SourceControlScanRequest request = new SourceControlScanRequest();
        request.setId("1");
        request.setSastScan(true);
        request.setRoutingKey("1");
        request.setRequestOrigin("local");
        request.setDomainName("acme");
        request.setDomainId("3");
        request.setOrgToken("org");
        request.setUserOrgToken("org");
        request.setOwner("acme");
        request.setRepository("repo");
        request.setBaseBranch("develop");
        request.setLogContext("scan1");
        request.setSastScanConfig(new SastScanConfig());
        return request;
    }
}
