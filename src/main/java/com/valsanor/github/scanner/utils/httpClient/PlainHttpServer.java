package com.valsanor.github.scanner.utils.httpClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

/**
 * A small HTTP server on the given port: each method of the handler object annotated with
 * {@link Path} answers its path with the status and body of the Pair it returns.
 */
public class PlainHttpServer {

    /**
     * Runtime retention is needed for method.getAnnotation in init to see it.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Path {
        String value();
    }

    private final Object handler;
    private final int port;
    private final Logger logger;
    private HttpServer server;

    public PlainHttpServer(Object handler, int port, Logger logger) {
        this.handler = handler;
        this.port = port;
        this.logger = logger;
    }

    /**
     * Binds the port and registers the annotated methods; a port that can't be bound is logged and
     * leaves the server off.
     */
    public void init() {
        try {
            // A backlog of 0 means the system default. The address has no host, so every interface
            // is bound.
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            logger.error("Failed to open the HTTP server on port {}: {}", port, e.getMessage());
            return;
        }
        // getMethods lists only public methods, inherited ones included; an annotated non-public
        // method is never served.
        for (Method method : handler.getClass().getMethods()) {
            Path path = method.getAnnotation(Path.class);
            if (path != null) {
                // HttpServer throws IllegalArgumentException when two methods name the same path.
                // A context also answers every longer path under it that has no context of its
                // own.
                server.createContext(path.value(), exchange -> answer(exchange, method));
            }
        }
    }

    public void start() {
        // A null server means init failed or never ran, so start does nothing.
        if (server != null) {
            server.start();
            logger.info("HTTP server listening on port {}", port);
        }
    }

    private void answer(HttpExchange exchange, Method method) throws IOException {
        int status;
        String body;
        try {
            // The methods take no arguments: every request to the path gets the same answer,
            // whatever its method or body.
            Pair<Integer, String> result = (Pair<Integer, String>) method.invoke(handler);
            status = result.getLeft();
            body = result.getRight();
        } catch (Exception e) {
            logger.error("HTTP handler {} failed: {}", method.getName(), e.toString());
            // Any failure, a method that takes arguments or a return that is not a Pair included,
            // answers 500 with the exception text.
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is sent up front. An empty body gives 0, which HttpExchange treats as
        // chunked.
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
