/*
 * Talks to a clone service over HTTP, posting a JSON clone request and later reading a clone job's
 * status by its ID. init must be called first, because both calls build their URLs from the stored
 * base URL. Transport and parse failures are logged or printed and never rethrown, so callers get
 * null and must treat null as failure. The constructor creates one Jackson ObjectMapper and one
 * HttpClient, and every call reuses both.
 */
package com.valsanor.github.scanner.connector.clone.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.clone.dto.CloneJobStatusResponseDto;
import com.valsanor.github.scanner.connector.clone.dto.CloneResponseDto;
import com.valsanor.github.scanner.connector.clone.dto.request.CloneRequestDto;
import com.valsanor.github.scanner.connector.clone.service.CloneConnector;
import com.valsanor.github.scanner.connector.ws.service.impl.WsConnectorImpl;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.SCSLogContext;
import com.valsanor.github.scanner.utils.httpClient.HttpClient;
import com.valsanor.github.scanner.utils.httpClient.HttpResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloneConnectorImpl implements CloneConnector {

    private String cloneServiceUrl;
    private HttpClient httpClient;
    private ObjectMapper mapper;
    private static final Logger logger = LoggerFactory.getLogger(WsConnectorImpl.class);
    /**
     * 40 * 1000 = 40000; both requests pass this same value as their connect and read timeout.
     */
    private static final int HTTP_READ_TIMEOUT_DEFAULT = 40 * 1000;
    private static final int HTTP_CONNECT_TIMEOUT_DEFAULT = 40 * 1000;


    public CloneConnectorImpl() {
        this.httpClient = new HttpClient();
        this.mapper = new ObjectMapper();
    }

    @Override
    public void init(String cloneServiceUrl) {
        this.cloneServiceUrl = cloneServiceUrl;
    }

    @Override
    public String sendCloneRequest(LogContext logContext,String cloneUrl, String accessToken, String organizationId) {
        HttpResponse response = null;
        try {
            String body = mapper.writeValueAsString(new CloneRequestDto(cloneUrl, accessToken, organizationId));
            // The cast expects an SCSLogContext; any other LogContext throws ClassCastException,
            // which the catch below turns into a null result.
            SCSLogContext sCSLogContext = (SCSLogContext) logContext;
            // The request context wins when it is non-empty; a null or empty request context falls
            // back to the context ID.
            String ctx = StringUtils.isNotEmpty(sCSLogContext.getRequestCtx()) ? sCSLogContext.getRequestCtx() :  sCSLogContext.getContextId();
            Map<String, String> headers = getHeaders(ctx);
            response = httpClient.sendPostRequest(this.cloneServiceUrl + "/api/internal/clone", headers, HTTP_CONNECT_TIMEOUT_DEFAULT, HTTP_READ_TIMEOUT_DEFAULT, true, body, logger, logContext);
        }
        catch (Exception e) {
            logger.debug(LogScannerUtils.getExceptionErrorMessage(logContext,e, "Failed to send a clone request"));
        }
        // A missing response or null body yields null rather than an exception, as does a body
        // that cannot be mapped or that carries no job ID.
        if (response != null && response.getResponseBody() != null) {
            CloneResponseDto cloneResponseDto =  convertJsonToDto(response.getResponseBody(), CloneResponseDto.class);
            return cloneResponseDto != null ? cloneResponseDto.getJobId() : null;
        }

        return null;
    }

    @Override
    public CloneJobStatusResponseDto getCloneJobStatus(String jobId) {
        HttpResponse response = null;
        CloneJobStatusResponseDto cloneJobStatusResponseDto = null;
        try {
            // Unlike the POST, this sends no headers and no body; jobId is concatenated into the
            // path as is, so a null jobId becomes the literal segment "null".
            response = httpClient.sendGetRequest(this.cloneServiceUrl + "/api/internal/clone/" + jobId, null, null, HTTP_CONNECT_TIMEOUT_DEFAULT, HTTP_READ_TIMEOUT_DEFAULT, true);
        }
        catch (Exception e) {
            logger.debug("Failed to get clone job status");
        }
        if (response != null && response.getResponseBody() != null) {
            cloneJobStatusResponseDto =  convertJsonToDto(response.getResponseBody(), CloneJobStatusResponseDto.class);
        }
        return cloneJobStatusResponseDto;
    }

    /**
     * Builds the headers for the clone POST: a JSON content type, plus ctxId carrying the request
     * or context ID chosen by the caller.
     */
    private static Map<String, String> getHeaders(String ctxId) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type" ,"application/json");
        headers.put("ctxId", ctxId);
        return headers;
    }


    /**
     * Shared Jackson mapping for both responses; on malformed or mismatched JSON it prints the
     * stack trace and returns null, so parse failures reach callers as null too.
     */
    private <T> T convertJsonToDto(String httpResponse, Class<T> clazz) {
        T requestDto = null;
        try {
            requestDto = mapper.readValue(httpResponse, clazz);

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return requestDto;
    }

}
