/*
 * Performs API 2.0 requests through one RestTemplate shared by every instance and created by the
 * first constructor call. performRequest builds the full URL from this instance's endpoint, the
 * path and the query string, and adds headers from populateHeaders. It turns failures into
 * WsApiException and logs each one with its stack trace. createRestTemplate and
 * getClientHttpRequestFactory configure the shared template once: buffered requests with the given
 * timeouts, no URI encoding, and lenient JSON reading.
 */
package com.lorlerix.jsdk.api2.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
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
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

public class RestCallerV2 {
    private static final Logger logger = LoggerFactory.getLogger(RestCallerV2.class);
    private final String mendApiEndpoint;
    /**
     * Static, so every instance, and every MendApi2 built, uses this one template. Timeouts passed
     * to later constructors are ignored once it exists, while each instance still keeps its own
     * endpoint.
     */
    private static RestTemplate restTemplate;

    public RestCallerV2(String mendApiEndpoint, int connectTimeout, int readTimeout) {
        this.mendApiEndpoint = mendApiEndpoint;
        if(restTemplate == null) {
            restTemplate = createRestTemplate(connectTimeout, readTimeout);
        }

    }


    public <T> ResponseEntity<Api2ResponseWrapper<T>> performRequest(
            String apiPath,
            Object body,
            HttpMethod method,
            Map<String, String> headers,
            String queryString,
            ParameterizedTypeReference<Api2ResponseWrapper<T>> parameterizedTypeReference) throws WsApiException {
        ResponseEntity<Api2ResponseWrapper<T>> responseEntity = null;
        logger.debug("performRequest - Start - API 2.0 endpoint: {}", apiPath);
        try {
            // The parts are joined as given. queryString must include its leading question mark,
            // or be an empty string when there is none, since a null would append the text "null".
            // Encoding is turned off in createRestTemplate, so the result must already be
            // percent-encoded.
            String endpoint = mendApiEndpoint + apiPath + queryString;
            logger.debug("API 2.0 - performRequest - Initializing request");
            HttpHeaders httpHeaders = populateHeaders(headers);

            logger.debug("API 2.0 - performRequest - Sending request");
            // The body can be any object and is serialized as JSON by the shared converters. A 4xx
            // or 5xx status throws from here and is caught by the first catch.
            responseEntity = restTemplate.exchange(endpoint, method, new HttpEntity(body, httpHeaders), parameterizedTypeReference);

            HttpStatus responseStatus = responseEntity.getStatusCode();
            String reasonPhrase = responseStatus.getReasonPhrase();

            logger.debug("performRequest - End - response StatusCode: {} ({})", responseStatus, reasonPhrase);
        } catch (org.springframework.web.client.RestClientException e) {
            // The whole exception is passed to the logger, so its stack trace is logged along with
            // the message.
            logger.warn("API 2.0 - performRequest - End with Error", e);
            throw new WsApiException("Failed to call rest template exchange method", e);
        } catch (org.springframework.http.InvalidMediaTypeException e) {
            logger.warn("API 2.0 - performRequest - End with Error", e);
            throw new WsApiException("Failed to parse Http headers, request headers should be a viable MediaType", e);
        } catch (Exception e) {
            logger.warn("API 2.0 - performRequest - End with Error", e);
            throw new WsApiException(e);
        }
        return responseEntity;
    }

    /**
     * Starts with application/json and lets caller entries replace it by name. A null map leaves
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

    private RestTemplate createRestTemplate(int connectTimeout, int readTimeout) {
        RestTemplate restTemplate = new RestTemplate(getClientHttpRequestFactory(connectTimeout, readTimeout));
        DefaultUriBuilderFactory defaultUriBuilderFactory = new DefaultUriBuilderFactory();
        // With EncodingMode.NONE the URL string is used as is. An already-encoded value such as
        // a%20b therefore stays a%20b instead of becoming a%2520b.
        defaultUriBuilderFactory.setEncodingMode(DefaultUriBuilderFactory.EncodingMode.NONE);
        restTemplate.setUriTemplateHandler(defaultUriBuilderFactory);
        // Only Jackson converters are adjusted, and the other converters keep their defaults.
        for (int i = 0; i < restTemplate.getMessageConverters().size(); i++) {
            HttpMessageConverter<?> httpMessageConverter = restTemplate.getMessageConverters().get(i);
            if (httpMessageConverter instanceof MappingJackson2HttpMessageConverter) {
                ObjectMapper objectMapper = ((MappingJackson2HttpMessageConverter) httpMessageConverter)
                        .getObjectMapper();
                // Response reading is made lenient. Unknown fields are skipped, unknown enum names
                // become null, a subtype that cannot be resolved does not fail, and a single value
                // fills a list field, so one object where a List is expected yields a one-element
                // list.
                objectMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                objectMapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
                objectMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
                // Errors raised inside deserialization are wrapped with the JSON path added, and
                // RestTemplate reports a failed read as a RestClientException, which the first
                // catch in performRequest handles.
                objectMapper.configure(DeserializationFeature.WRAP_EXCEPTIONS, true);
            }
        }
        return restTemplate;
    }

    private ClientHttpRequestFactory getClientHttpRequestFactory(int connectTimeout, int readTimeout) {
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        simpleClientHttpRequestFactory.setConnectTimeout(connectTimeout);
        simpleClientHttpRequestFactory.setReadTimeout(readTimeout);
        // Both timeouts are applied, in milliseconds, to each JDK HttpURLConnection. The buffering
        // wrapper keeps the whole response body in memory so that it can be read more than once.
        return new BufferingClientHttpRequestFactory(simpleClientHttpRequestFactory);
    }
}
