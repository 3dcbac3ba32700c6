/*
 * Base for list requests: getResponseType builds a Spring type token for a response wrapper around
 * a list of R, so a reply can be read as a JSON array of the DTO type.
 */
package com.lorlerix.jsdk.api.model.API2.request.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2BaseResponseDto;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;

public abstract class Api2BaseListRequest<R extends Api2BaseResponseDto> extends Api2BaseRequest {
    @JsonIgnore
    public ParameterizedTypeReference<Api2ResponseWrapper<List<R>>>  getResponseType() {
        return new ParameterizedTypeReference <Api2ResponseWrapper<List<R>>>() { };
    }
}
