package com.valsanor.github.scanner.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.github.scanner.connector.ws.service.impl.WsConnectorImpl;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.host.rule.HostRuleDTO;
import com.valsanor.github.scanner.model.queue.PhaseStatus;
import com.valsanor.github.scanner.model.queue.PublishResultsMsg;
import com.valsanor.github.scanner.model.queue.ScmPhase;
import com.valsanor.github.scanner.utils.SCSLogContext;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.backend.BackendStandIn;

/**
 * The SCA wrapper scan as ScanRunner runs it: the sca-wrapper stand-in is found on PATH (see the
 * surefire settings) and updates the backend stand-in.
 */
class ScaWrapperTest {
    @TempDir
    Path root;
    private BackendStandIn backend;
    private Path repo;
    private final SCSLogContext ctx = new SCSLogContext();
    /**
     * JUnit makes a new instance for each test, so the changes setUp makes to this request do not
     * carry over between tests.
     */
    private final SourceControlScanRequest request = GitScannerImplTest.request();

    @BeforeEach
    void startBackend() throws Exception {
        repo = GitScannerImplTest.writeRepository(root.resolve("repo"));
        backend = new BackendStandIn(0, Files.createDirectories(root.resolve("data")));
        // host rules are read only where a key for their secrets is set
        ConfigurationMgr.loadConfiguration(new String[]{"scm.scanner.sca.tool.mode=true", "ws.host.rules.private.key=none"});
        HostRuleDTO hostRule = new HostRuleDTO();
        hostRule.setHostType("npm");
        hostRule.setMatchHost("https://npm.acme.example");
        request.setHostRules(List.of(hostRule));
        request.setUserServiceEmail("bot@acme.example");
        request.setUserServiceKey("service-key");
        // The phase status list is a singleton shared across tests, so it is emptied before each
        // one.
        PublishResultsMsg.getInstance().getStatus().clear();
    }

    @AfterEach
    void stopBackend() {
        backend.stop();
    }

    @Test
    void wrapperScansTheRequestsFolderAndItsUpdateSetsSuccess() throws IOException {
        ScaWrapper scanner = scan("http://127.0.0.1:" + backend.getPort());

        assertTrue(scanner.isScanSucceeded());
        assertTrue(scanner.isUpdateSucceeded());
        JsonNode update = backend.getCalls("UPDATE").get(0).body();
        assertEquals("org-1", update.get("orgToken").asText());
        // The update carries the service key as userKey in place of the request's user-key.
        assertEquals("service-key", update.get("userKey").asText());
        assertEquals("abc123", update.get("extraProperties").get("commitId").asText());
        assertEquals(3, update.get("projects").get(0).get("dependencies").size());
        // The wrapper's log is named after the context id and sits in the logs folder that scan()
        // creates for the scanner log.
        String log = Files.readString(root.resolve("logs/sca-wrapper_" + ctx.getContextId() + ".log"));
        // The log shows that the wrapper received the repository folder, the service user's email,
        // and the host rule's type and host.
        assertTrue(log.contains("scan dir: " + repo), log);
        assertTrue(log.contains("email=bot@acme.example"), log);
        assertTrue(log.contains("host rule: npm https://npm.acme.example"), log);
    }

    @Test
    void aFailingWrapperFailsTheScanWithItsExitStatus() throws IOException {
        int closedPort = backend.getPort();
        backend.stop();

        ScaWrapper scanner = scan("http://127.0.0.1:" + closedPort);

        assertFalse(scanner.isScanSucceeded());
        assertFalse(scanner.isUpdateSucceeded());
        PhaseStatus status = PublishResultsMsg.getInstance().getStatus().get(0);
        assertEquals(ScmPhase.SCANNING, status.getErrorType());
        // The wrapper's exit status 1 becomes the phase status exit code, filed under SCANNING.
        assertEquals(1, status.getExitCode());
    }

    private ScaWrapper scan(String wssUrl) throws IOException {
        // A new connector is passed without init, and the wrapper gets the URL directly. The logs
        // folder is created so the scanner log and the wrapper's log can be written there.
        ScaWrapper scanner = new ScaWrapper(new WsConnectorImpl(), wssUrl, Files.createDirectories(root.resolve("logs")).resolve("scanner.log").toString());
        scanner.scanDirectoryAndUpdate(ctx, request, repo.toFile());
        return scanner;
    }
}
