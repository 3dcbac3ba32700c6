package com.valsanor.github.scanner.connector.ws.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * One attribute of an entity.
 */
@Getter
@Setter
public class CRUDEntityAttributeResponseDto {
    /**
     * Key and value are both plain strings; any typing of the value is up to the reader.
     */
    private String attributeKey;
    private String attributeValue;
}
