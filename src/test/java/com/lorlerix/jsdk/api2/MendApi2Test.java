/*
 * Checks that the API client lists one project's security alerts by sending its request to a local
 * backend, which serves the data in alerts.json and records each call it receives.
 */
package com.lorlerix.jsdk.api2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorlerix.jsdk.api.model.API2.request.projects.MendGetProjectSecurityAlertsRequest;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.model.API2.response.risks.MendSecurityAlertDto;
import com.lorlerix.jsdk.api.utils.WsApiException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.backend.BackendStandIn;

class MendApi2Test {

    /**
     * MendApi2 sends to "api-" + the base URL's host; the JVM's HTTP proxy setting brings that to
     * the stand-in, which serves by path.
     */
    @Test
    void listsTheProjectsSecurityAlerts(@TempDir Path data) throws IOException, WsApiException {
        // Two projects are given so the count of 2 shows that only proj-1's alerts come back.
        Files.writeString(data.resolve("alerts.json"), "{\"proj-1\":[{\"uuid\":\"a1\"},{\"uuid\":\"a2\"}],\"proj-2\":[{\"uuid\":\"b1\"}]}");
        // Built on port 0, then asked for its port, which both the base URL and the proxy setting
        // use.
        BackendStandIn backend = new BackendStandIn(0, data);
        // These properties are JVM-wide, so the finally block clears them to keep later tests from
        // being routed here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
        try {
            MendApi2 api = MendApi2.Builder.create().setBaseUrl("http://127.0.0.1:" + backend.getPort()).setJwt("jwt").build();
            Api2ResponseWrapper<List<MendSecurityAlertDto>> alerts = api.callList(new MendGetProjectSecurityAlertsRequest("proj-1"));
            assertEquals(2, alerts.getResponse().size());
            // The first recorded call shows the exact REST path built from the project id.
            assertEquals("/api/v2.0/projects/proj-1/alerts/security", backend.getCalls().get(0).path());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            backend.stop();
        }
    }
}
