package com.lorlerix.jsdk.api.utils;

/**
 * Proxy settings for the API callers: RestCaller sends its requests through this host and port and
 * answers the proxy's challenge with the user and password.
 */
public class WsProxy {
    /**
     * Immutable. The port is a boxed Integer, so it may be null where an int could not.
     */
    private final String proxyHost;
    private final Integer proxyPort;
    private final String proxyUser;
    private final String proxyPass;

    public WsProxy(String proxyHost, Integer proxyPort, String proxyUser, String proxyPass) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPass = proxyPass;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    /**
     * RestCaller answers the proxy's challenge with these two values.
     */
    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPass() {
        return proxyPass;
    }
}
