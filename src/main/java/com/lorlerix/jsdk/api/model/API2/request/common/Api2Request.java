package com.lorlerix.jsdk.api.model.API2.request.common;

/**
 * Marks a body Rest2Caller may send to an API 2.0 endpoint.
 */
public interface Api2Request {
}
