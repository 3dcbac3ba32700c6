package com.lorlerix.jsdk.api.model.API2.response.common;

/**
 * Body of an API 2.0 response, read by Jackson with unknown fields skipped (RestCallerV2); nothing in
 * this program reads its content, so it declares none.
 */
public class Api2ResponseWrapper<T> {
}
