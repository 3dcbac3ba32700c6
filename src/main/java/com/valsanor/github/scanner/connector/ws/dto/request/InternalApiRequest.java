/*
 * Base for internal API requests, which authenticate with an access token.
 */
package com.valsanor.github.scanner.connector.ws.dto.request;

public class InternalApiRequest extends BaseWsRequest {

    private String accessToken;

    /**
     * The token fills both the base user key and accessToken; a later setUserKey changes only the
     * first, and accessToken has no setter.
     */
    public InternalApiRequest(String requestType, String accessToken, String environmentIdentifier) {
        super(requestType, accessToken, environmentIdentifier);
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
