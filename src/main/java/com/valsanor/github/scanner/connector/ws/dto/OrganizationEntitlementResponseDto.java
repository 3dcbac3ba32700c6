/*
 * Response listing an organization's domain entitlements, with a check for the SAST entitlement.
 */
package com.valsanor.github.scanner.connector.ws.dto;

import java.util.ArrayList;
import java.util.List;

public class OrganizationEntitlementResponseDto extends BaseWsResponse {

    private static final String SAST = "SAST";
    private List<String> domainEntitlements;

    public OrganizationEntitlementResponseDto() {
        this.domainEntitlements = new ArrayList<>();
    }

    /**
     * Exact, case-sensitive match on "SAST". It throws NullPointerException if
     * setDomainEntitlements(null) was called.
     */
    public boolean hasSAST() {
        return domainEntitlements.contains(SAST);
    }

    public List<String> getDomainEntitlements() {
        return domainEntitlements;
    }

    public void setDomainEntitlements(List<String> domainEntitlements) {
        this.domainEntitlements = domainEntitlements;
    }
}
