/*
 * Implements the connector by serializing each request DTO to JSON with one Jackson mapper and
 * posting it through one HttpClient. The JSON reply is read back into a response DTO and, for some
 * calls, mapped into a domain model. Every call posts to the base URL plus /internal/v1.0 except
 * echoLogs, which posts to /api/v1.0 and is the only call that reports failure by throwing. Both
 * send helpers catch serialization and transport errors, log them at debug level and return null,
 * so the callers fall back to null, empty or default results. The URL, key and environment
 * identifier come from init, which must run before any call.
 */
package com.valsanor.github.scanner.connector.ws.service.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlerix.jsdk.api.utils.WsApiException;
import com.lorlerix.jsdk.api.utils.WsProxy;
import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.api.dto.ScanState;
import com.valsanor.github.scanner.connector.ws.dto.AgentConfigurationResponseDto;
import com.valsanor.github.scanner.connector.ws.dto.BaseWsResponse;
import com.valsanor.github.scanner.connector.ws.dto.CRUDEntitiesAttributeResponseDto;
import com.valsanor.github.scanner.connector.ws.dto.CRUDEntityAttributeResponseDto;
import com.valsanor.github.scanner.connector.ws.dto.GetNextSourceControlScanRequestResponseDto;
import com.valsanor.github.scanner.connector.ws.dto.OrganizationEntitlementResponseDto;
import com.valsanor.github.scanner.connector.ws.dto.RoutingKeyResponseDto;
import com.valsanor.github.scanner.connector.ws.dto.RoutingRuleInfoDto;
import com.valsanor.github.scanner.connector.ws.dto.RoutingRulesResponseDto;
import com.valsanor.github.scanner.connector.ws.dto.request.AddQueueMessageRequest;
import com.valsanor.github.scanner.connector.ws.dto.request.BaseWsRequest;
import com.valsanor.github.scanner.connector.ws.dto.request.EchoLogsRequestDto;
import com.valsanor.github.scanner.connector.ws.dto.request.GetAgentConfigurationRequestDto;
import com.valsanor.github.scanner.connector.ws.dto.request.GetAttributesByEntityRequestDto;
import com.valsanor.github.scanner.connector.ws.dto.request.GetNextSourceControlScanRequestDto;
import com.valsanor.github.scanner.connector.ws.dto.request.GetOrganizationEntitlementsRequestDto;
import com.valsanor.github.scanner.connector.ws.dto.request.GetRoutingKeyRequestDto;
import com.valsanor.github.scanner.connector.ws.dto.request.GetRoutingRulesRequestDto;
import com.valsanor.github.scanner.connector.ws.dto.request.KeepAliveSourceControlScanRequestDto;
import com.valsanor.github.scanner.connector.ws.dto.request.UpdateSourceControlScanStateRequestDto;
import com.valsanor.github.scanner.connector.ws.mapper.ModelMapperFactory;
import com.valsanor.github.scanner.connector.ws.service.WsConnector;
import com.valsanor.github.scanner.model.AgentInfo;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.configuration.AgentConfiguration;
import com.valsanor.github.scanner.model.sast.ClocResult;
import com.valsanor.github.scanner.utils.AesCrypto;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.SCSLogContext;
import com.valsanor.github.scanner.utils.TimeUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;
import com.valsanor.github.scanner.utils.httpClient.HttpClient;
import com.valsanor.github.scanner.utils.httpClient.HttpResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsConnectorImpl implements WsConnector {
    private static final Logger logger = LoggerFactory.getLogger(WsConnectorImpl.class);
    /**
     * Both values are passed as the connect and read timeouts on every post made by the two send
     * helpers.
     */
    private static final int HTTP_READ_TIMEOUT_DEFAULT = 40000;
    private static final int HTTP_CONNECT_TIMEOUT_DEFAULT = 40000;
    private static final String INTERNAL_1_0 = "/internal/v1.0";
    private static final String API_1_0 = "/api/v1.0";

    /**
     * Set only by init; both send helpers read it on every call to build the target URL.
     */
    private String wssUrl;
    /**
     * Access key copied from init and passed to the constructor of every request DTO.
     */
    private String wssUserKey;
    private String environmentIdentifier;
    private ObjectMapper mapper;
    private HttpClient httpClient;
    private ModelMapperFactory modelMapperFactory;
    /**
     * Built only by the proxy-aware init when a proxy host is given; it stays null otherwise.
     */
    private WsProxy wsProxy;

    public WsConnectorImpl() {
        mapper = new ObjectMapper();
        // Turned off so that replies with fields the response DTOs lack still deserialize, instead
        // of making convertJsonToDto return null.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        httpClient = new HttpClient();
        modelMapperFactory = new ModelMapperFactory();
    }

    @Override
    public void init(String wssUrl, String wssAccessKey, String environmentIdentifier) {
        wssUserKey = wssAccessKey;
        this.wssUrl = wssUrl;
        this.environmentIdentifier = environmentIdentifier;
    }

    @Override
    public void init(String wssUrl, String wssAccessKey, String environmentIdentifier, String proxyHost,
                     String proxyPort, String proxyUser, String proxyPassword) {
        init(wssUrl, wssAccessKey, environmentIdentifier);
        // With a null or empty host all proxy arguments are ignored; otherwise the port is parsed
        // here, so a null or non-numeric port throws NumberFormatException.
        if (StringUtils.isNotEmpty(proxyHost)) {
            // The proxy is applied to the shared HttpClient, which both send helpers use.
            httpClient.setProxy(proxyHost, proxyPort);
            wsProxy = new WsProxy(proxyHost, Integer.valueOf(proxyPort), proxyUser, proxyPassword);
        }
    }

    @Override
    public SourceControlScanRequest getRequestToHandle(LogContext logContext, int retries) {
        // Read from configuration on each poll and sent along with the retry count.
        String scannerRoutingGroup = ConfigurationMgr.getString("scm.sast.routing.group");
        GetNextSourceControlScanRequestDto request = new GetNextSourceControlScanRequestDto(wssUserKey, retries, scannerRoutingGroup, environmentIdentifier);
        HttpResponse httpResponse = sendWSRequest(logContext, request);
        // Returns null when the send failed or the reply had no body; a body that fails to parse
        // still reaches the mapper, as a null DTO.
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            GetNextSourceControlScanRequestResponseDto requestDto = convertJsonToDto(httpResponse.getResponseBody(), GetNextSourceControlScanRequestResponseDto.class);
            return modelMapperFactory.getModel(logContext, requestDto, SourceControlScanRequest.class);
        }
        return null;
    }

    @Override
    public void updateScanState(LogContext logContext, String requestId, ScanState scanState) {
        // The id is parsed before the request is built, so a non-numeric id throws
        // NumberFormatException to the caller; the reply is not read.
        Integer iRequestId = Integer.valueOf(requestId);
        UpdateSourceControlScanStateRequestDto request = new UpdateSourceControlScanStateRequestDto(wssUserKey, iRequestId, scanState.name(), environmentIdentifier);
        sendWSRequest(logContext, request);
    }

    @Override
    public void updateScanKeepAlive(LogContext logContext, String requestId) {
        // Parses the id in the same way as updateScanState; the reply is ignored, so a failed
        // keep-alive leaves only the debug log entry.
        Integer iRequestId = Integer.valueOf(requestId);
        KeepAliveSourceControlScanRequestDto request = new KeepAliveSourceControlScanRequestDto(wssUserKey, iRequestId, environmentIdentifier);
        sendWSRequest(logContext, request);
    }

    @Override
    public String getGitHubInstallationToken(LogContext logContext, String organisationId) {
        String ghInstallationId = null;
        // Asks for all attributes of the entity named domain with this id; the method returns the
        // value of the attribute keyed ghInstallationId.
        GetAttributesByEntityRequestDto request = new GetAttributesByEntityRequestDto(wssUserKey, environmentIdentifier);
        request.setEntityId(organisationId);
        request.setEntityName("domain");
        HttpResponse httpResponse = sendWSRequest(logContext, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            CRUDEntitiesAttributeResponseDto requestDto = convertJsonToDto(httpResponse.getResponseBody(), CRUDEntitiesAttributeResponseDto.class);
            if (requestDto != null && requestDto.getEntitiesAttributes() != null && !requestDto.getEntitiesAttributes().isEmpty()) {
                Iterator<CRUDEntityAttributeResponseDto> iterator = requestDto.getEntitiesAttributes().iterator();
                CRUDEntityAttributeResponseDto attribute;
                // Walks the attributes until one has a non-null key equal to ghInstallationId,
                // ignoring case, and returns null from inside the loop when none matches. Example:
                // with keys [null, "GHINSTALLATIONID"] the first is skipped and the second one's
                // value is returned; only the first match is used.
                do {
                    if (!iterator.hasNext()) {
                        return ghInstallationId;
                    }
                    attribute = iterator.next();
                } while (attribute.getAttributeKey() == null || !attribute.getAttributeKey().equalsIgnoreCase("ghInstallationId"));
                ghInstallationId = attribute.getAttributeValue();
            }
        }
        return ghInstallationId;
    }

    @Override
    public OrganizationEntitlementResponseDto getOrganizationEntitlements(LogContext logContext, String domainName, String orgToken) {
        // Starts from an empty DTO, so a failed send or a missing body returns an empty object; a
        // body that fails to parse replaces it with null.
        OrganizationEntitlementResponseDto entitlementResponseDto = new OrganizationEntitlementResponseDto();
        GetOrganizationEntitlementsRequestDto request = new GetOrganizationEntitlementsRequestDto(wssUserKey, environmentIdentifier, domainName, orgToken);
        HttpResponse response = this.sendWSRequest(logContext, request);
        if (response != null && response.getResponseBody() != null) {
            entitlementResponseDto = this.convertJsonToDto(response.getResponseBody(), OrganizationEntitlementResponseDto.class);
        }
        return entitlementResponseDto;
    }

    @Override
    public String getRoutingKey(LogContext logContext, String requestId, String domainId, String routingGroup, String domainName, ClocResult.Stats stats) {
        // stats is dereferenced before anything is sent, so a null stats throws
        // NullPointerException to the caller.
        GetRoutingKeyRequestDto request = new GetRoutingKeyRequestDto(wssUserKey, environmentIdentifier, requestId, domainId, routingGroup, domainName, stats.getFiles(), stats.getLinesOfCode());
        HttpResponse response = this.sendWSRequest(logContext, request);
        if (response != null && response.getResponseBody() != null) {
            RoutingKeyResponseDto responseDto = this.convertJsonToDto(response.getResponseBody(), RoutingKeyResponseDto.class);
            if (responseDto != null && responseDto.getRoutingKey() != null) {
                return responseDto.getRoutingKey();
            }
        }
        // Returns an empty string, not null, when the send failed, the body was missing or could
        // not be parsed, or no key came back.
        return "";
    }

    @Override
    public List<RoutingRuleInfoDto> getRoutingRules(LogContext logContext) {
        GetRoutingRulesRequestDto request = new GetRoutingRulesRequestDto(wssUserKey, environmentIdentifier);
        HttpResponse response = this.sendWSRequest(logContext, request);
        if (response != null && response.getResponseBody() != null) {
            RoutingRulesResponseDto responseDto = this.convertJsonToDto(response.getResponseBody(), RoutingRulesResponseDto.class);
            if (responseDto != null && responseDto.getRules() != null) {
                return responseDto.getRules();
            }
        }
        // The fallback is an immutable empty list, so adding to it throws
        // UnsupportedOperationException.
        return List.of();
    }

    @Override
    public void addMessageToQueue(LogContext logContext, String queueName, String messageContent) {
        // Uses the environment identifier from configuration rather than the one stored by init,
        // so the two values can differ.
        String envIdentifier = ConfigurationMgr.getString("scm.scanner.environment.identifier");
        AddQueueMessageRequest request = new AddQueueMessageRequest(this.wssUserKey, envIdentifier, queueName);
        request.setMessage(messageContent);
        request.setSleepDelay(0);
        this.sendWSRequest(logContext, request);
    }

    @Override
    public <T extends AgentConfiguration> T getAgentConfiguration(LogContext logContext, String orgToken, String agentType, String agentVersion, String configVer, String secretKey, Class<T> tClass) {
        AgentConfiguration response = null;
        GetAgentConfigurationRequestDto request = new GetAgentConfigurationRequestDto(wssUserKey, orgToken, agentType, agentVersion, environmentIdentifier,configVer);
        HttpResponse httpResponse = sendWSRequest(logContext, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            AgentConfigurationResponseDto requestDto = convertJsonToDto(httpResponse.getResponseBody(), AgentConfigurationResponseDto.class);
            if (requestDto != null && requestDto.getConfiguration() != null) {
                Map<String,String> mapConfig = requestDto.getConfiguration();
                // values prefixed with "encrypt:" are decrypted in place with the given key
                for(String key:mapConfig.keySet()) {
                    String paramValue = mapConfig.get(key);
                    // Every value is tested, so a null value in the map would throw here. replace
                    // strips every occurrence of the prefix text before AES decryption with
                    // secretKey. Example: "encrypt:XYZ" becomes "XYZ", which is then decrypted.
                    if(paramValue.startsWith("encrypt:")) {
                        paramValue = paramValue.replace("encrypt:","");
                        paramValue = AesCrypto.decrypt(paramValue, secretKey);
                        // Putting a value under a key that already exists does not change the
                        // map's structure, so writing back while iterating keySet does not trigger
                        // a concurrent-modification failure.
                        mapConfig.put(key, paramValue);
                    }
                }
            }
            // Mapping runs whenever a body arrived, even if the DTO is null or has no
            // configuration; the result is held as AgentConfiguration and returned through an
            // unchecked cast to T.
            response = modelMapperFactory.getModel(logContext, requestDto, tClass);
        }
        return (T) response;
    }

    @Override
    public void echoLogs(LogContext logContext, String orgToken, String userKey, AgentInfo agentInfo, Map<String, String> logs) throws WsApiException {
        // Delegates with a null request name.
        this.echoLogs(logContext, orgToken, userKey, agentInfo, logs, null);
    }

    @Override
    public void echoLogs(LogContext logContext, String orgToken, String userKey, AgentInfo agentInfo, Map<String, String> logs, String requestName) throws WsApiException {
        // When agentInfo or logs is null, nothing is sent and nothing is thrown.
        if (agentInfo != null && logs != null) {
            EchoLogsRequestDto request = new EchoLogsRequestDto(wssUserKey, environmentIdentifier, agentInfo, logs);
            request.setRequestName(requestName);
            // Posts to the base URL plus /api/v1.0 instead of the /internal/v1.0 path used by
            // every other call.
            HttpResponse httpResponse = sendWSAPIRequest(logContext, request, API_1_0);
            // Success requires a response, a body and a response code equal to the string "200".
            // Anything else, including a failed send, throws WsApiException carrying the body, or
            // null when there was no response.
            if (httpResponse != null && httpResponse.getResponseBody() != null && Objects.equals(httpResponse.getResponseCode(), "200")) {
                return;
            }
            throw new WsApiException(httpResponse != null ? httpResponse.getResponseBody() : null);
        }
    }

    /**
     * Builds a fresh map on each call, holding a JSON content type, the chosen context id under
     * ctxId and a fixed log_level value.
     */
    private static Map<String, String> getHeaders(String ctxId) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("ctxId", ctxId);
        headers.put("log_level", "ignore");
        return headers;
    }

    /**
     * Any parse failure, such as malformed JSON or a type mismatch, is printed to stderr and
     * becomes a null return, so callers see null instead of an exception.
     */
    private <T extends BaseWsResponse> T convertJsonToDto(String httpResponse, Class<T> clazz) {
        T requestDto = null;
        try {
            requestDto = mapper.readValue(httpResponse, clazz);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return requestDto;
    }

    private HttpResponse sendWSRequest(LogContext logContext, BaseWsRequest request) {
        HttpResponse response = null;
        long startTime = System.currentTimeMillis();
        try {
            // The cast needs an SCSLogContext; any other LogContext raises ClassCastException, and
            // a null context fails on the next line. Both cases are caught below and give a null
            // response.
            SCSLogContext sCSLogContext = (SCSLogContext) logContext;
            // Prefers the request-level context id and falls back to the general context id only
            // when that one is null or empty.
            String ctx = StringUtils.isNotEmpty(sCSLogContext.getRequestCtx()) ? sCSLogContext.getRequestCtx() : sCSLogContext.getContextId();
            Map<String, String> headers = getHeaders(ctx);
            String wssInternalUrl = getWssInternalUrl();
            String body = mapper.writeValueAsString(request);
            response = httpClient.sendPostRequest(wssInternalUrl, headers, HTTP_CONNECT_TIMEOUT_DEFAULT, HTTP_READ_TIMEOUT_DEFAULT, true, body, logger, logContext);
        } catch (Exception e) {
            // Elapsed time is measured only on failure and added to the debug message; the
            // exception is not rethrown.
            long endTime = System.currentTimeMillis();
            String timeInSeconds = TimeUtils.getTimeDescription(startTime, endTime);
            logger.debug(LogScannerUtils.getExceptionErrorMessage(logContext, e, "Failed to send  WS Request... Request took " + timeInSeconds));
        }
        return response;
    }

    /**
     * Follows the same flow as sendWSRequest, but the caller chooses the path appended to the base
     * URL.
     */
    private HttpResponse sendWSAPIRequest(LogContext logContext, BaseWsRequest request, String apiUri) {
        HttpResponse response = null;
        long startTime = System.currentTimeMillis();
        try {
            SCSLogContext sCSLogContext = (SCSLogContext) logContext;
            String ctx = StringUtils.isNotEmpty(sCSLogContext.getRequestCtx()) ? sCSLogContext.getRequestCtx() : sCSLogContext.getContextId();
            Map<String, String> headers = getHeaders(ctx);
            String body = mapper.writeValueAsString(request);
            response = httpClient.sendPostRequest(wssUrl + apiUri, headers, HTTP_CONNECT_TIMEOUT_DEFAULT, HTTP_READ_TIMEOUT_DEFAULT, true, body, logger, logContext);
        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            String timeInSeconds = TimeUtils.getTimeDescription(startTime, endTime);
            logger.debug(LogScannerUtils.getExceptionErrorMessage(logContext, e, "Failed to send  WS Request... Request took " + timeInSeconds));
        }
        return response;
    }

    /**
     * Base URL plus /internal/v1.0, the target of every request that sendWSRequest sends.
     */
    private String getWssInternalUrl() {
        return wssUrl + INTERNAL_1_0;
    }
}
