/*
 * Carries an "echoLogs" request, which adds a map of log entries and the agent's AgentInfo to the
 * shared type, user key and environment.
 */
package com.valsanor.github.scanner.connector.ws.dto.request;

import com.valsanor.github.scanner.model.AgentInfo;

import java.util.Map;

public class EchoLogsRequestDto extends BaseWsRequest {

    private static final String REQUEST_TYPE = "echoLogs";

    /**
     * Holds the caller's map by reference, so later changes to that map show up in this request.
     */
    private Map<String, String> logs;
    private AgentInfo agentInfo;
    /**
     * Not set by the constructor; stays null unless setRequestName is called.
     */
    private String requestName;

    public EchoLogsRequestDto(String userKey, String environmentIdentifier, AgentInfo agentInfo, Map<String, String> logs) {
        super(REQUEST_TYPE, userKey, environmentIdentifier);
        this.agentInfo = agentInfo;
        this.logs = logs;
    }

    public Map<String, String> getLogs() {
        return logs;
    }

    public void setLogs(Map<String, String> logs) {
        this.logs = logs;
    }

    public AgentInfo getAgentInfo() {
        return agentInfo;
    }

    public void setAgentInfo(AgentInfo agentInfo) {
        this.agentInfo = agentInfo;
    }

    public String getRequestName() {
        return requestName;
    }

    public void setRequestName(String requestName) {
        this.requestName = requestName;
    }
}
