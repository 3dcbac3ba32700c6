package com.lorlerix.jsdk.api.model.API2.response.common;

/**
 * Base of the objects an API 2.0 response carries; the requests' type parameter is bound by it.
 */
public abstract class Api2BaseResponseDto {
}
