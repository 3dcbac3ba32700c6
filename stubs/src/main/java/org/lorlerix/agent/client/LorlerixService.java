// Stand-in for the agent library's service client (org.lorlerix.agent.client), which is not in the tree.
package org.lorlerix.agent.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import org.lorlerix.agent.api.dispatch.SummaryScanRequest;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;

/**
 * Sends the agent's requests to the service URL (&lt;backend&gt;/agent?ctxId=...) as one JSON object
 * per POST: the request's own fields plus
 * <pre>
 *   "requestType":   "UPDATE" (update) or "SUMMARY_SCAN" (summaryScan)
 *   "agent":         the agent type, e.g. "github-scanner"
 *   "agentVersion":  the agent version
 *   "pluginVersion": the plugin version
 * </pre>
 * An answer other than 2xx, or none, raises WssServiceException.
 */
public class LorlerixService {
    private static final Gson GSON = new Gson();

    private final String agentType;
    private final String agentVersion;
    private final String pluginVersion;
    private final LorlerixServiceClient client;

    public LorlerixService(String agentType, String agentVersion, String pluginVersion, String serviceUrl) {
        this.agentType = agentType;
        this.agentVersion = agentVersion;
        this.pluginVersion = pluginVersion;
        this.client = new LorlerixServiceClient(serviceUrl);
    }

    public LorlerixServiceClient getClient() {
        return client;
    }

    public void update(UpdateInventoryRequest request) throws WssServiceException {
        send("UPDATE", request);
    }

    public void summaryScan(SummaryScanRequest request) throws WssServiceException {
        send("SUMMARY_SCAN", request);
    }

    private void send(String requestType, Object request) throws WssServiceException {
        JsonObject json = GSON.toJsonTree(request).getAsJsonObject();
        json.addProperty("requestType", requestType);
        json.addProperty("agent", agentType);
        json.addProperty("agentVersion", agentVersion);
        json.addProperty("pluginVersion", pluginVersion);
        client.post(GSON.toJson(json));
    }
}
