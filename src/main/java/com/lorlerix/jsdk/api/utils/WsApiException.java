package com.lorlerix.jsdk.api.utils;

/**
 * Raised by the API callers (RestCaller, RestCallerV2, Rest2Caller, MendApi2) and by the scanner's
 * WsConnector when a call to the service fails.
 */
public class WsApiException extends Exception {

    public WsApiException(String message) {
        super(message);
    }

    public WsApiException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, the message becomes cause.toString().
     */
    public WsApiException(Throwable cause) {
        super(cause);
    }
}
