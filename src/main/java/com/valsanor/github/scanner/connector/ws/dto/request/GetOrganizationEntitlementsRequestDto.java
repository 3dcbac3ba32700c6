/*
 * Internal API request of type "getOrganizationEntitlements" that adds a domain name and a client
 * org token to the token and environment handled by InternalApiRequest.
 */
package com.valsanor.github.scanner.connector.ws.dto.request;

public class GetOrganizationEntitlementsRequestDto extends InternalApiRequest {

    /**
     * Package-private, unlike the private constant in AddQueueMessageRequest, so other code in
     * this package can read the type string.
     */
    static final String REQUEST_TYPE = "getOrganizationEntitlements";
    private String domainName;
    private String clientOrgToken;

    public GetOrganizationEntitlementsRequestDto(String accessToken, String environmentIdentifier, String domainName, String clientOrgToken) {
        super(REQUEST_TYPE, accessToken, environmentIdentifier);
        this.domainName = domainName;
        this.clientOrgToken = clientOrgToken;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getClientOrgToken() {
        return clientOrgToken;
    }

    public void setClientOrgToken(String clientOrgToken) {
        this.clientOrgToken = clientOrgToken;
    }
}
