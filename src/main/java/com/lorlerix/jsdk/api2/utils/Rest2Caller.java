/*
 * Sends one API 2.0 request through a newly created default RestTemplate and returns the response
 * typed by the caller's type reference. performRequest joins the stored base URI with the given
 * path, takes headers from populateHeaders, and turns every failure into a WsApiException. Only
 * the base URI is kept between calls. No timeouts or Jackson settings are configured here.
 */
package com.lorlerix.jsdk.api2.utils;

import com.lorlerix.jsdk.api.model.API2.request.common.Api2Request;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.utils.WsApiException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

@Deprecated
public class Rest2Caller {
    private static final Logger logger = LoggerFactory.getLogger(Rest2Caller.class);
    private final String wsApiUri;

    public Rest2Caller(String wsApiUri) {
        this.wsApiUri = wsApiUri;
    }

    public <T> ResponseEntity<Api2ResponseWrapper<T>> performRequest(
            String url,
            Api2Request request,
            HttpMethod method,
            Map<String, String> headers,
            ParameterizedTypeReference<Api2ResponseWrapper<T>> parameterizedTypeReference) throws WsApiException {
        ResponseEntity<Api2ResponseWrapper<T>> responseEntity = null;
        logger.debug("performRequest - Start - API 2.0 endpoint: {}", url);
        try {
            // Plain concatenation with no separator and no query string, so the path must start
            // exactly where the base URI ends.
            String endpoint = wsApiUri + url;
            logger.debug("API 2.0 - performRequest - Initializing request");
            HttpHeaders httpHeaders = populateHeaders(headers);
            RestTemplate restTemplate = new RestTemplate();
            logger.debug("API 2.0 - performRequest - Sending request");

            // The raw HttpEntity carries the request object as the JSON body. The type reference
            // keeps the generic T, so Jackson builds an Api2ResponseWrapper<T> rather than a raw
            // map. A 4xx or 5xx status throws from here and ends in the first catch.
            responseEntity = restTemplate.exchange(endpoint, method, new HttpEntity(request, httpHeaders), parameterizedTypeReference);

            HttpStatus responseStatus = responseEntity.getStatusCode();
            String reasonPhrase = responseStatus.getReasonPhrase();

            logger.debug("performRequest - End - response StatusCode: {} ({})", responseStatus, reasonPhrase);
        } catch (org.springframework.web.client.RestClientException e) {
            logger.warn("API 2.0 - performRequest - End - Error: {}", e.getMessage());
            throw new WsApiException("Failed to call rest template exchange method", e);
        } catch (org.springframework.http.InvalidMediaTypeException e) {
            logger.warn("API 2.0 - performRequest - End - Error: {}", e.getMessage());
            throw new WsApiException("Failed to parse Http headers, request headers should be a viable MediaType", e);
        } catch (Exception e) {
            logger.warn("API 2.0 - performRequest - End - Error: {}", e.getMessage());
            throw new WsApiException(e);
        }
        return responseEntity;
    }

    /**
     * Starts with application/json and lets caller entries replace it by name. A null map gives
     * only the JSON content type.
     */
    private HttpHeaders populateHeaders(Map<String, String> headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        if (headers != null) {
            for(Map.Entry<String, String> header: headers.entrySet()){
                httpHeaders.set(header.getKey(),header.getValue());
            }
        }
        return httpHeaders;
    }
}
