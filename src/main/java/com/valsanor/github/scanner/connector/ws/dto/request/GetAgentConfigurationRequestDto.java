/*
 * Carries the "getAgentConfiguration" request, which adds an org token, agent type, agent version
 * and config version to the shared type, user key and environment. All values come from the
 * constructor, and the setters only replace them.
 */
package com.valsanor.github.scanner.connector.ws.dto.request;

public class GetAgentConfigurationRequestDto extends BaseWsRequest {

    private static final String GET_AGENT_CONFIGURATION_REQUEST = "getAgentConfiguration";
    private String orgToken;
    private String agentType;
    private String agentVersion;
    private String configVer;

    /**
     * Takes six string parameters with environmentIdentifier fifth, not second as in the base
     * class; swapping any two still compiles, so callers must follow this exact order.
     */
    public GetAgentConfigurationRequestDto(String userKey, String orgToken, String agentType, String agentVersion,
                                           String environmentIdentifier, String configVer) {
        super(GET_AGENT_CONFIGURATION_REQUEST, userKey, environmentIdentifier);
        this.orgToken = orgToken;
        this.agentType = agentType;
        this.agentVersion = agentVersion;
        this.configVer = configVer;
    }

    public String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public String getOrgToken() {
        return orgToken;
    }

    public void setOrgToken(String orgToken) {
        this.orgToken = orgToken;
    }

    public String getConfigVer() {
        return configVer;
    }

    public void setConfigVer(String configVer) {
        this.configVer = configVer;
    }
}
