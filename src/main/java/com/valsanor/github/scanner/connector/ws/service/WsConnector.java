/*
 * Declares the operations a scanner uses to talk to the WS backend: pulling the next scan request,
 * reporting its state and keep-alives, looking up organization attributes, entitlements, routing
 * keys and rules, queueing messages, fetching agent configuration and sending logs. One of the
 * init overloads has to run first, because every other call builds its request from the URL,
 * access key and environment identifier that init stores.
 */
package com.valsanor.github.scanner.connector.ws.service;

import com.lorlerix.jsdk.api.utils.WsApiException;
import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.api.dto.ScanState;
import com.valsanor.github.scanner.connector.ws.dto.OrganizationEntitlementResponseDto;
import com.valsanor.github.scanner.connector.ws.dto.RoutingRuleInfoDto;
import com.valsanor.github.scanner.model.AgentInfo;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.configuration.AgentConfiguration;
import com.valsanor.github.scanner.model.sast.ClocResult;

import java.util.List;
import java.util.Map;

public interface WsConnector {
    void init(String wssUrl, String wssAccessKey, String environmentIdentifier);
    /**
     * Does the same as the three-argument init; the proxy settings are used only when proxyHost is
     * non-empty, and proxyPort must then hold an integer.
     */
    void init(String wssUrl, String wssAccessKey, String environmentIdentifier, String proxyHost, String proxyPort, String proxyUser, String proxyPassword);

    SourceControlScanRequest getRequestToHandle(LogContext logContext, int retries);
    void updateScanState(LogContext logContext, String requestId, ScanState requestState);
    void updateScanKeepAlive(LogContext logContext, String requestId);
    String getGitHubInstallationToken(LogContext logContext, String orgToken);
    void addMessageToQueue(LogContext logContext, String routingKey, String content);
    OrganizationEntitlementResponseDto getOrganizationEntitlements(LogContext logContext, String domainName, String orgToken);
    /**
     * The backend picks the key from the request and domain identifiers plus the file and line
     * counts in result, which must not be null.
     */
    String getRoutingKey(LogContext logContext, String requestId, String domainId, String routingGroup, String domainName, ClocResult.Stats result);
    List<RoutingRuleInfoDto> getRoutingRules(LogContext logContext);
    <T extends AgentConfiguration> T getAgentConfiguration(LogContext logContext, String scmScannerProductToken, String agentType, String agentVersion, String configVer, String key, Class<T> tClass);

    /**
     * Returns normally only on a successful reply; any other outcome is reported by throwing
     * WsApiException.
     */
    void echoLogs(LogContext logContext, String requestToken, String organizationUserKey, AgentInfo agentInfo, Map<String, String> standardLogs) throws WsApiException;
    void echoLogs(LogContext logContext, String requestToken, String organizationUserKey, AgentInfo agentInfo, Map<String, String> standardLogs, String requestName) throws WsApiException;
}
