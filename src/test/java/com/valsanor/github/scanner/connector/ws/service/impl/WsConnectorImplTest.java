/*
 * Tests WsConnectorImpl against a BackendStandIn seeded before each test from four JSON files: its
 * access key and agent secret, one queued scan request, an org's agent configuration with an
 * encrypted token, and a routing rule on lines of code. Each test then calls one connector
 * operation and checks what it returned or the request body the backend recorded.
 */
package com.valsanor.github.scanner.connector.ws.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorlerix.jsdk.api.utils.WsApiException;
import com.valsanor.github.scanner.api.dto.ScanState;
import com.valsanor.github.scanner.model.AgentInfo;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.configuration.Bolt4BBConfigurationImpl;
import com.valsanor.github.scanner.model.sast.ClocResult;
import com.valsanor.github.scanner.utils.SCSLogContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.backend.BackendStandIn;

class WsConnectorImplTest {
    private final SCSLogContext ctx = new SCSLogContext();
    private BackendStandIn backend;
    private WsConnectorImpl ws;

    @BeforeEach
    void startBackend(@TempDir Path data) throws IOException {
        // The connector built below uses this same access key, and the agent secret is the one
        // getAgentConfiguration passes in to decrypt values.
        Files.writeString(data.resolve("settings.json"), "{\"accessKey\":\"key\",\"agentConfigSecret\":\"secret\"}");
        Files.writeString(data.resolve("requests.json"), "[{\"requestOrigin\":\"bolt-4-op-github-scanner\",\"cloneUrl\":\"file:///r\","
                + "\"sourceControlScanParams\":{\"owner\":\"acme\",\"sastScan\":\"true\",\"scanTags\":{\"team\":\"core\"},"
                + "\"hostRules\":[{\"hostType\":\"maven\",\"matchHost\":\"repo.acme\"}]}}]");
        // The "encrypt:" prefix marks the token as encrypted; the test expects it back as tok-1.
        Files.writeString(data.resolve("agent-configurations.json"), "{\"org\":{\"user\":\"bot\",\"accessToken\":\"encrypt:tok-1\"}}");
        // A single rule: more than 1000 lines of code routes to key "2".
        Files.writeString(data.resolve("routing.json"), "{\"rules\":[{\"type\":\"linesOfCode\",\"operator\":\">\",\"value\":\"1000\",\"routingKey\":\"2\"}]}");
        backend = new BackendStandIn(0, data);
        ws = connector("key");
    }

    @AfterEach
    void stopBackend() {
        backend.stop();
    }

    @Test
    void handsOutTheQueuedRequestDecodedThenNothing() {
        // The backend assigns id "1" and dequeue count 1; the string "true" for sastScan decodes
        // to a boolean, and scanTags and hostRules map to typed fields.
        SourceControlScanRequest request = ws.getRequestToHandle(ctx, 0);
        assertEquals("1", request.getId());
        assertEquals(1, request.getDequeueCount());
        assertEquals("acme", request.getOwner());
        assertTrue(request.isSastScan());
        assertTrue(request.isScaWrapperScan());
        assertEquals(Map.of("team", "core"), request.getScanTags());
        assertEquals("repo.acme", request.getHostRules().get(0).getMatchHost());
        // The only queued request has already been handed out, so the next call gets null.
        assertNull(ws.getRequestToHandle(ctx, 1));
    }

    @Test
    void stateAndKeepAliveReachTheBackend() {
        ws.updateScanState(ctx, "7", ScanState.SCANNING);
        ws.updateScanKeepAlive(ctx, "7");
        JsonNode state = backend.getCalls("updateSourceControlScanRequestState").get(0).body();
        // The id is passed as the string "7" but reaches the backend as a number.
        assertEquals(7, state.get("requestId").asInt());
        assertEquals("SCANNING", state.get("state").asText());
        assertEquals(7, backend.getCalls("keepAliveSourceControlScanRequest").get(0).body().get("requestId").asInt());
    }

    @Test
    void agentConfigurationValuesAreDecrypted() {
        Bolt4BBConfigurationImpl configuration = ws.getAgentConfiguration(ctx, "org", "bolt-4-op-bitbucket-scanner", "20.4.1.1", "1",
                "secret", Bolt4BBConfigurationImpl.class);
        assertEquals("tok-1", configuration.getPersonalAccessToken());
        assertEquals("bot", configuration.getUserName());
    }

    @Test
    void echoLogsFailsOnARefusedAnswer() throws WsApiException {
        ws.echoLogs(ctx, "org", "uk", new AgentInfo(), Map.of("REPOSITORY", "r"));
        // The backend refuses a connector whose access key differs from settings.json, and
        // echoLogs turns that refusal into a WsApiException.
        assertThrows(WsApiException.class, () -> connector("other").echoLogs(ctx, "org", "uk", new AgentInfo(), Map.of("REPOSITORY", "r")));
    }

    @Test
    void routingKeyComesFromTheCountsSent() {
        ClocResult.Stats stats = new ClocResult.Stats();
        stats.setFiles(12);
        stats.setLinesOfCode(5000);
        // 5000 lines is over the rule's 1000, so the backend answers "2"; the file and line counts
        // travel in the request body.
        assertEquals("2", ws.getRoutingKey(ctx, "1", "3", "1", "domain", stats));
        JsonNode sent = backend.getCalls("getSourceControlScanRoutingKey").get(0).body();
        assertEquals(12, sent.get("files").asInt());
        assertEquals(5000, sent.get("linesOfCode").asInt());
    }

    /**
     * Each connector points at the backend's port; the access key decides whether the backend
     * accepts its calls.
     */
    private WsConnectorImpl connector(String accessKey) {
        WsConnectorImpl connector = new WsConnectorImpl();
        connector.init("http://127.0.0.1:" + backend.getPort(), accessKey, "env");
        return connector;
    }
}
