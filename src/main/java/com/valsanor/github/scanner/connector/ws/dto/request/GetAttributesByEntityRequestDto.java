package com.valsanor.github.scanner.connector.ws.dto.request;

import lombok.Getter;
import lombok.Setter;

/**
 * Request of type "getAttributesByEntity": the attributes stored for one entity, e.g. a domain.
 */
@Getter
@Setter
public class GetAttributesByEntityRequestDto extends InternalApiRequest {
    /**
     * Passed to InternalApiRequest as the request type, so it must match the backend's request
     * name.
     */
    static final String REQUEST_TYPE = "getAttributesByEntity";

    private String entityId;
    private String entityName;

    /**
     * Leaves entityId and entityName null; set them before sending.
     */
    public GetAttributesByEntityRequestDto(String accessToken, String environmentIdentifier) {
        super(REQUEST_TYPE, accessToken, environmentIdentifier);
    }
}
