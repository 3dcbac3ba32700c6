/*
 * Internal API request of type "getSourceControlScanRoutingKey" that describes one scan by request
 * id, domain id, routing group, domain name, file count and lines of code; Lombok generates its
 * accessors.
 */
package com.valsanor.github.scanner.connector.ws.dto.request;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class GetRoutingKeyRequestDto extends InternalApiRequest {

    static final String REQUEST_TYPE = "getSourceControlScanRoutingKey";

    private String requestId;
    private String domainId;
    private String routingGroup;
    private String domainName;
    private int files;
    private int linesOfCode;

    /**
     * The four middle strings are easy to transpose because the compiler cannot tell them apart,
     * and files comes before linesOfCode.
     */
    public GetRoutingKeyRequestDto(String accessToken, String environmentIdentifier, String requestId, String domainId,
                                   String routingGroup, String domainName, int files, int linesOfCode) {
        super(REQUEST_TYPE, accessToken, environmentIdentifier);
        this.requestId = requestId;
        this.domainId = domainId;
        this.routingGroup = routingGroup;
        this.domainName = domainName;
        this.files = files;
        this.linesOfCode = linesOfCode;
    }
}
