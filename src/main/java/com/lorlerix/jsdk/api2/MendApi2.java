/*
 * Entry point for API 2.0 calls. A Builder collects a base URL, timeouts and default headers, and
 * build rewrites the URL and wires a RestCallerV2 into a new client. call and callList hand
 * RestCallerV2.performRequest the request's path, method, query string and response type, together
 * with the shared header map, and return the response body. Instances come only from
 * Builder.create followed by build, because the constructor is private. build returns null instead
 * of a client when the base URL is blank or malformed.
 */
package com.lorlerix.jsdk.api2;

import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseListRequest;
import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseSingleRequest;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2BaseResponseDto;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.utils.WsApiException;
import com.lorlerix.jsdk.api2.utils.RestCallerV2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;

public class MendApi2 {
    private static final String CTX_HEADER = "ctxId";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String BEARER_HEADER_VALUE = "Bearer ";
    private final RestCallerV2 restCallerV2;
    /**
     * This is the same map instance the Builder holds, not a copy. Calling setJwt or setLogContext
     * on that Builder after build therefore still changes the headers this client sends.
     */
    private final Map<String, String> headers;

    private MendApi2(Map<String, String> headers, RestCallerV2 restCallerV2) {
        this.restCallerV2 = restCallerV2;
        this.headers = headers;
    }

    public <R extends Api2BaseResponseDto> Api2ResponseWrapper<R> call(Api2BaseSingleRequest<R> request) throws WsApiException {
        ResponseEntity<Api2ResponseWrapper<R>> responseEntity = restCallerV2.performRequest(request.getPath(),
                request,
                request.getMethod(),
                headers,
                request.getQueryString(),
                request.getResponseType());

        // RestCallerV2 throws on failure rather than returning null, so this check only guards a
        // null result. The returned body can itself be null, for example for an empty response.
        if(responseEntity != null) {
            return responseEntity.getBody();
        }

        throw new WsApiException("responseEntity is null.");
    }

    /**
     * Same flow as call, except that the wrapper's payload is a list of R.
     */
    public <R extends Api2BaseResponseDto> Api2ResponseWrapper<List<R>> callList(Api2BaseListRequest<R> request) throws WsApiException {
        ResponseEntity<Api2ResponseWrapper<List<R>>> responseEntity = restCallerV2.performRequest(request.getPath(),
                request,
                request.getMethod(),
                headers,
                request.getQueryString(),
                request.getResponseType());
        if(responseEntity != null) {
            return responseEntity.getBody();
        }

        throw new WsApiException("responseEntity is null.");
    }

    public static class Builder {
        private final Logger logger =  LoggerFactory.getLogger(Builder.class);
        /**
         * Default read/connect timeout value in milis
         */
        public static final int DEFAULT_TIMEOUT  = 600000;
        private String baseUrl;
        private Map<String, String> headers;
        /**
         * The default of 600000 ms is ten minutes. The setters ignore zero or negative values, so
         * those keep the current value.
         */
        private int connectTimeout = DEFAULT_TIMEOUT;
        private int readTimeout = DEFAULT_TIMEOUT;

        private Builder() {
            headers = new HashMap<>();
        }
        public Builder setBaseUrl(String mendApiUri) {
            this.baseUrl = mendApiUri;
            return this;
        }
        public Builder setConnectTimeout(int connectTimeout) {
            if(connectTimeout > 0) {
                this.connectTimeout = connectTimeout;
            }
            return this;
        }
        public Builder setReadTimeout(int readTimeout) {
            if(readTimeout > 0) {
                this.readTimeout = readTimeout;
            }
            return this;
        }
        /**
         * Merges into the existing map, so later calls add or overwrite keys but never clear
         * earlier ones. An Authorization header set by setJwt is replaced if the given map also
         * has that key.
         */
        public Builder setHeaders(Map<String,String> headers) {
            if(this.headers != null){
                this.headers.putAll(headers);
            } else {
                this.headers = headers;
            }
            return this;
        }
        /**
         * The header value is "Bearer " followed by the token, so token abc gives "Bearer abc".
         * Calling this again replaces the earlier value.
         */
        public Builder setJwt(String jwt){
            if(headers == null) {
                headers = new HashMap<>();
            }
            headers.put(AUTHORIZATION_HEADER, BEARER_HEADER_VALUE+jwt);
            return this;
        }
        public Builder setLogContext(String ctx){
            if(headers == null) {
                headers = new HashMap<>();
            }
            headers.put(CTX_HEADER, ctx);
            return this;
        }

        public static Builder create(){
            return new Builder();
        }

        /**
         * Returns null rather than throwing when baseUrl is unset, blank or not a valid URL, so
         * callers must check the result. Each build creates a new RestCallerV2, but that class
         * keeps the template from the first instance ever created, so only the timeouts of that
         * first build take effect.
         */
        public MendApi2 build(){
            if((StringUtils.isNotBlank(baseUrl)) && validateAndSet()) {
                RestCallerV2 restCallerV2 = new RestCallerV2(baseUrl, connectTimeout, readTimeout);
                return new MendApi2(this.headers, restCallerV2);
            }
            return null;
        }

        // Rewrites the base url to "<protocol>://api-<authority>"
        private boolean validateAndSet() {
            boolean result;
            try {
                URL url = new URL(baseUrl);
                String protocol = url.getProtocol();
                String authority = url.getAuthority();
                baseUrl = String.format("%s://api-%s", protocol,authority);
                logger.debug("Base url:'{}' ", baseUrl);

                result = true;
            } catch (MalformedURLException e) {
                logger.error("Url :'{}' is not valid", baseUrl, e);
                result = false;
            }
            return result;
        }
    }
}
