package com.lorlerix.jsdk.api.model.request.common;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

/**
 * A request RestCaller posts: the object itself is the JSON body, the API version is appended to
 * the base URI, and headers, timeout (milliseconds) and date format shape the call.
 */
public abstract class ApiRequest {

    public abstract String getRequestType();

    @JsonIgnore
    public abstract String getApiVersion();

    @JsonIgnore
    public abstract Map<String, String> getHeaders();

    @JsonIgnore
    public abstract int getTimeout();

    /**
     * Jackson skips this, since only get/is names count as properties.
     */
    public abstract boolean useDateWithTimeFormat();
}
