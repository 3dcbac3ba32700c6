/*
 * Sends a POST request to the API and turns every transport or parsing failure into a
 * WsApiException. performRequest builds the target URI from the stored base plus the request's
 * version string and gets JSON headers from populateHeaders. It then gets a fresh RestTemplate
 * from createRestTemplate, which goes through getHttpClientWithProxy when a proxy was given. Each
 * call creates its own HTTP client and tears it down in a finally block. Only the base URI and
 * proxy settings, fixed at construction, carry over between calls.
 */
package com.lorlerix.jsdk.api.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlerix.jsdk.api.model.request.common.ApiRequest;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RestCaller {
    private static final Logger logger = LoggerFactory.getLogger(RestCaller.class);
    public static final String CONTENT_TYPE = "Content-Type";
    private final String wsApiUri;
    private final WsProxy proxy;

    public RestCaller(String wsApiUri, WsProxy proxy) {
        this.wsApiUri = wsApiUri;
        this.proxy = proxy;
    }


    public ResponseEntity<?> performRequest(ApiRequest apiRequest, Class<?> responseClass) throws WsApiException {
        ResponseEntity<?> responseEntity = null;
        RestTemplate restTemplate = null;
        logger.debug("performRequest - Start - Request Type: {}", apiRequest.getRequestType());
        try {
            // The version string is appended with no separator, so the base URI must already end
            // where the version segment begins. For example, a base ending in "/api/" plus "v1.4"
            // gives ".../api/v1.4". A malformed result throws URISyntaxException, which is
            // reported as "Failed to parse Url".
            URI uri = new URI(wsApiUri + apiRequest.getApiVersion());
            logger.debug("performRequest - Initializing request");
            HttpHeaders httpHeaders = populateHeaders(apiRequest.getHeaders());
            // The ApiRequest object itself becomes the body, serialized by the template's message
            // converters, and the method is POST whatever the request type is.
            RequestEntity<? extends ApiRequest> request = new RequestEntity<>(apiRequest, httpHeaders, HttpMethod.POST, uri);

            // The template is rebuilt on each call from this request's own timeout and date-format
            // flag, so two requests on the same caller can run with different settings.
            restTemplate = createRestTemplate(proxy, apiRequest.getTimeout(), apiRequest.useDateWithTimeFormat());
            logger.debug("performRequest - Sending request");
            // With RestTemplate's default error handler, a 4xx or 5xx reply throws a
            // RestClientException subclass instead of returning, so the lines below only see other
            // statuses.
            responseEntity = restTemplate.exchange(request, responseClass);
            HttpStatus responseStatus = responseEntity.getStatusCode();
            String reasonPhrase = responseStatus.getReasonPhrase();


            logger.debug("performRequest - End - response StatusCode: {} ({})", responseStatus, reasonPhrase);
        } catch (java.net.URISyntaxException e) {
            logger.warn("performRequest - End - Error: {}", e.getMessage());
            throw new WsApiException("Failed to parse Url", e);
        } catch (org.springframework.web.client.RestClientException e) {
            logger.warn("performRequest - End - Error: {}", e.getMessage());
            throw new WsApiException("Failed to call rest template exchange method", e);
        } catch (org.springframework.http.InvalidMediaTypeException e) {
            logger.warn("performRequest - End - Error: {}", e.getMessage());
            throw new WsApiException("Failed to parse Http headers, request headers should be a viable MediaType", e);
        } catch (Exception e) {
            // Anything not caught above lands here and is wrapped without an added message, such
            // as a failure while building the SSL context or HTTP client in createRestTemplate.
            logger.warn("performRequest - End - Error: {}", e.getMessage());
            throw new WsApiException(e);
        } finally {
            // Runs on success and failure alike. restTemplate is still null if the URI or headers
            // failed, and then there is nothing to close. Destroying the factory closes the HTTP
            // client built for this call and releases its connections.
            if (restTemplate != null && restTemplate.getRequestFactory() instanceof HttpComponentsClientHttpRequestFactory) {
                try {
                    ((HttpComponentsClientHttpRequestFactory) restTemplate.getRequestFactory()).destroy();
                } catch (Exception e) {
                    // A failure to close is only logged at debug level, so it never replaces the
                    // returned response or an exception already being thrown.
                    logger.debug("performRequest - Failed to close http client: {}", e.getMessage());
                }
            }
        }
        return responseEntity;
    }

    /**
     * Content-Type starts as application/json, and caller entries are applied afterwards with set,
     * which replaces any earlier value. So a supplied Content-Type overrides the JSON default, and
     * a null map leaves only that default. A Content-Type value that cannot be parsed is what the
     * InvalidMediaTypeException branch in performRequest reports.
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

    /**
     * Builds a template backed by an Apache HTTP client that uses the JVM's default SSL context,
     * routed through an authenticating proxy when one is given.
     */
    private RestTemplate createRestTemplate(WsProxy proxy, int timeout, boolean useDateWithTimeFormat) throws Exception {
        SSLContext sslContext = SSLContexts.createDefault();
        SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContext);
        HttpClientBuilder clientBuilder = HttpClients.custom();

        CloseableHttpClient httpClient;
        logger.debug("createRestTemplate - Preparing to call http client");
        if (proxy != null) {
            logger.debug("createRestTemplate - Setting proxy for the request");
            httpClient = getHttpClientWithProxy(proxy, csf, clientBuilder);
        } else {
            httpClient = clientBuilder.setSSLSocketFactory(csf).build();
        }

        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();

        requestFactory.setHttpClient(httpClient);
        // One value, in milliseconds, serves as both the connect and the read timeout. For
        // example, 30000 gives up after 30 seconds in either phase, and 0 means no limit for the
        // Apache client.
        requestFactory.setConnectTimeout(timeout);
        requestFactory.setReadTimeout(timeout);
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        // Only Jackson converters in this template's list are changed, each with its own
        // formatter. With the flag set, Date values are written and parsed as year-month-day
        // followed by 24-hour hours, minutes and seconds.
        if (useDateWithTimeFormat) {
            for (HttpMessageConverter<?> messageConverter : restTemplate.getMessageConverters()) {
                if ((messageConverter instanceof MappingJackson2HttpMessageConverter)) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    ObjectMapper objectMapper = ((MappingJackson2HttpMessageConverter) messageConverter).getObjectMapper();
                    objectMapper.setDateFormat(df);
                }
            }
        }

        return restTemplate;
    }

    /**
     * The username and password are registered for the proxy's own host and port only, so they are
     * offered just for proxy authentication. That host is then set as the proxy for every request
     * the client sends. The builder passed in is mutated and built here.
     */
    private CloseableHttpClient getHttpClientWithProxy(WsProxy proxy, SSLConnectionSocketFactory csf, HttpClientBuilder clientBuilder) {
        CredentialsProvider credProvider = new BasicCredentialsProvider();
        credProvider.setCredentials(
                new AuthScope(proxy.getProxyHost(), proxy.getProxyPort().intValue()),
                new UsernamePasswordCredentials(proxy.getProxyUser(), proxy.getProxyPass()));

        clientBuilder.setDefaultCredentialsProvider(credProvider);
        HttpHost proxyHost = new HttpHost(proxy.getProxyHost(), proxy.getProxyPort().intValue());
        return clientBuilder.setSSLSocketFactory(csf).setProxy(proxyHost).build();
    }
}
