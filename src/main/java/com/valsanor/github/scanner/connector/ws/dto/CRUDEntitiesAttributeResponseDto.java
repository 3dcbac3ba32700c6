/*
 * Response holding a list of per-entity attribute results and an optional message.
 */
package com.valsanor.github.scanner.connector.ws.dto;

import java.util.ArrayList;
import java.util.List;

public class CRUDEntitiesAttributeResponseDto extends BaseWsResponse {
    private List<CRUDEntityAttributeResponseDto> entitiesAttributes;
    private String message;

    /**
     * The list starts empty rather than null, and there is no setter for it, so callers add to the
     * list that the getter returns.
     */
    public CRUDEntitiesAttributeResponseDto() {
        this.entitiesAttributes = new ArrayList<>();
    }

    public List<CRUDEntityAttributeResponseDto> getEntitiesAttributes() {
        return entitiesAttributes;
    }


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
