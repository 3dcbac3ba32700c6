package com.lorlerix.jsdk.api.model.API2.response.common;

/**
 * Body of an API 2.0 response, read by Jackson with unknown fields skipped (RestCallerV2): the
 * requested object or list under "response".
 */
public class Api2ResponseWrapper<T> {
    /**
     * Jackson fills this through the setter below; a body without "response" leaves it null.
     */
    private T response;

    public T getResponse() {
        return response;
    }

    public void setResponse(T response) {
        this.response = response;
    }
}
