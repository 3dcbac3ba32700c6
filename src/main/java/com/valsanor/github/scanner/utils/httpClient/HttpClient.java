/*
 * Sends GET and POST calls and returns the status code as a string together with the body. For
 * statuses of 400 and above, the body comes from the error stream. Each call opens a fresh
 * connection through openConnection and reads it with readResponse. A proxy set with setProxy is
 * used only when the call passes useProxy. Proxy credentials are installed process-wide as the
 * JVM's default Authenticator, so the last setter called applies to every connection in the
 * process.
 */
package com.valsanor.github.scanner.utils.httpClient;

import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Plain HTTP calls over HttpURLConnection. Answers of any status come back as an HttpResponse;
 * only a failed connection throws.
 */
public class HttpClient {
    /**
     * Stays null until setProxy is called. Until then, calls made with useProxy connect without
     * this proxy.
     */
    private Proxy proxy;

    /**
     * The HTTP proxy used by the calls made with useProxy.
     */
    public void setProxy(String host, String port) {
        // A non-numeric port throws NumberFormatException. InetSocketAddress tries to resolve the
        // host when the Proxy is built.
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(port)));
    }

    public HttpResponse sendPostRequest(String url, Map<String, String> headers, int connectTimeout, int readTimeout,
                                        boolean useProxy, String body, Logger logger, LogContext logContext) throws IOException {
        HttpURLConnection connection = openConnection(url, "POST", headers, connectTimeout, readTimeout, useProxy);
        // This must come before getOutputStream, which throws ProtocolException on a connection
        // not opened for output.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // A null body throws NullPointerException here.
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        HttpResponse response = readResponse(connection);
        logger.debug(LogUtils.formatLogMessage(logContext, "POST {} answered {}"), url, response.getResponseCode());
        return response;
    }

    public HttpResponse sendGetRequest(String url, Map<String, String> headers, LogContext logContext, int connectTimeout,
                                       int readTimeout, boolean useProxy) throws IOException {
        return readResponse(openConnection(url, "GET", headers, connectTimeout, readTimeout, useProxy));
    }

    /**
     * Proxy credentials for every proxy that asks.
     */
    public static void setTotalProxyAuthenticator(String user, String password) {
        Authenticator.setDefault(new ProxyAuthenticator(user, password, null));
    }

    /**
     * Proxy credentials only for requests to the backend's host.
     */
    public static void setWSSProxyAuthenticator(String user, String password, String wssUrl) {
        Authenticator.setDefault(new ProxyAuthenticator(user, password, URI.create(wssUrl).getHost()));
    }

    private HttpURLConnection openConnection(String url, String method, Map<String, String> headers, int connectTimeout,
                                             int readTimeout, boolean useProxy) throws IOException {
        URL target = new URL(url);
        // Without useProxy, or before setProxy, openConnection() falls back to the JVM's default
        // proxy selection.
        HttpURLConnection connection = (HttpURLConnection) (useProxy && proxy != null ? target.openConnection(proxy) : target.openConnection());
        connection.setRequestMethod(method);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (headers != null) {
            headers.forEach(connection::setRequestProperty);
        }
        return connection;
    }

    private HttpResponse readResponse(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // For example, a 404 reads getErrorStream, which is null when the server sent no body, so
        // body stays null. A 200 or a 302 reads getInputStream instead.
        InputStream stream = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
        String body = null;
        if (stream != null) {
            try (stream) {
                body = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return new HttpResponse(String.valueOf(status), body);
    }

    private static class ProxyAuthenticator extends Authenticator {
        private final String user;
        private final String password;
        private final String host;

        ProxyAuthenticator(String user, String password, String host) {
            this.user = user;
            this.password = password;
            this.host = host;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // With a null host, every proxy challenge is answered. Otherwise only challenges for
            // requests whose URL host equals the backend host, ignoring case, are answered. Server
            // challenges always get null, so no credentials are offered for them.
            if (getRequestorType() == RequestorType.PROXY && (host == null || host.equalsIgnoreCase(getRequestingURL().getHost()))) {
                // A null password is sent as an empty one.
                return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
            }
            return null;
        }
    }
}
