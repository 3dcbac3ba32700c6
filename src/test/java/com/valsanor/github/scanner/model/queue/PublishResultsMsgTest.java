package com.valsanor.github.scanner.model.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsanor.github.scanner.connector.ws.service.impl.WsConnectorImpl;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.SupportedAgents;
import com.valsanor.github.scanner.utils.SCSLogContext;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.backend.BackendStandIn;

class PublishResultsMsgTest {

    @Test
    void failureQueueNameFollowsTheOrigin(@TempDir Path data) throws IOException {
        // The port is passed as 0, and the real port is read back with getPort to build the
        // connector URL.
        BackendStandIn backend = new BackendStandIn(0, data);
        try {
            WsConnectorImpl ws = new WsConnectorImpl();
            ws.init("http://127.0.0.1:" + backend.getPort(), "key", "env");
            PublishResultsMsg message = PublishResultsMsg.getInstance();
            message.addPhaseStatus("clone failed", "1 second(s)", 1, ScmPhase.CLONING);
            SourceControlScanRequest request = new SourceControlScanRequest();
            // One request object is reused and only its origin changes between sends, so any
            // difference in queue name comes from the origin alone.
            for (SupportedAgents origin : List.of(SupportedAgents.BOLT_4_AZURE_REPOS_SCANNER, SupportedAgents.BOLT_4_BITBUCKET_SCANNER,
                    SupportedAgents.BOLT_4_OP_GITHUB_SCANNER)) {
                request.setRequestOrigin(origin.value());
                message.addMessageToQueue(new SCSLogContext(), ws, request);
            }
            // The expected names follow the loop order: Azure Repos gets the azdo suffix,
            // Bitbucket gets bbc, and BOLT_4_OP_GITHUB_SCANNER gets the name with no suffix.
            assertEquals(List.of("scm-scanner-failure-azdo", "scm-scanner-failure-bbc", "scm-scanner-failure"),
                    backend.getCalls("addQueueMessage").stream().map(call -> call.body().get("queueName").asText()).collect(Collectors.toList()));
        } finally {
            backend.stop();
        }
    }
}
