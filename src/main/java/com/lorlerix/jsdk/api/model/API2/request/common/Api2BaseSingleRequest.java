/*
 * Base for requests that return one DTO; each subclass must supply the type token for a response
 * wrapper holding a single R, used to read the reply.
 */
package com.lorlerix.jsdk.api.model.API2.request.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2BaseResponseDto;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;

import org.springframework.core.ParameterizedTypeReference;

public abstract class Api2BaseSingleRequest<R extends Api2BaseResponseDto> extends Api2BaseRequest{

    @JsonIgnore
    public abstract ParameterizedTypeReference<Api2ResponseWrapper<R>> getResponseType();
}
