package com.valsanor.github.scanner.connector.ws.dto;

/**
 * Base of the backend's response bodies.
 */
public class BaseWsResponse {
}
