/*
 * Holds the values every request shares: the request type string that names the operation, the
 * environment identifier and the user key. Subclasses pass a fixed type string up through the
 * constructor.
 */
package com.valsanor.github.scanner.connector.ws.dto.request;

public abstract class BaseWsRequest {
    private String requestType;
    private String environmentIdentifier;
    private String userKey;

    /**
     * Parameters run type, user key, environment; InternalApiRequest and QueueApiRequest pass
     * their access token in the user key slot.
     */
    public BaseWsRequest(String requestType, String userKey, String environmentIdentifier) {
        this.requestType = requestType;
        this.environmentIdentifier = environmentIdentifier;
        this.userKey = userKey;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getEnvironmentIdentifier() {
        return environmentIdentifier;
    }

    public void setEnvironmentIdentifier(String environmentIdentifier) {
        this.environmentIdentifier = environmentIdentifier;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }
}
