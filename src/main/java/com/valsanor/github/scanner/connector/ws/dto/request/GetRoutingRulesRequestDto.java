/*
 * Internal API request of type "getSourceControlScanRoutingRules" that carries only the access
 * token and environment identifier.
 */
package com.valsanor.github.scanner.connector.ws.dto.request;

public class GetRoutingRulesRequestDto extends InternalApiRequest {
    static final String REQUEST_TYPE = "getSourceControlScanRoutingRules";

    public GetRoutingRulesRequestDto(String accessToken, String environmentIdentifier) {
        super(REQUEST_TYPE, accessToken, environmentIdentifier);
    }
}
