/*
 * Stand-in for Amazon S3 (path-style REST as the AWS SDK for Java v1 sends it): HEAD, GET, PUT and
 * DELETE of objects, kept as files under a root folder (root/bucket/key). Requests must be signed
 * with the access key it was started with. It serves HTTPS with a self-signed certificate; the
 * SDK reaches it through its own settings: the region override file (system property
 * com.amazonaws.regions.RegionUtils.fileOverride, see writeRegionsFile) and
 * com.amazonaws.sdk.disableCertChecking=true.
 */
package stubs.s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.tls.SelfSignedTls;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Serves path-style object requests from files under root: handle checks the credential, maps the
 * path to root/bucket/key while keeping it inside root, and then acts on the HTTP method.
 */
public class S3StandIn implements AutoCloseable {
    private final HttpServer server;
    private final Path root;
    private final String accessKey;

    public S3StandIn(int port, Path root, String accessKey) throws Exception {
        this.root = root;
        this.accessKey = accessKey;
        this.server = new SelfSignedTls().createServer(port);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Writes the SDK's legacy region file that points us-east-1's S3 endpoint at this server.
     */
    public void writeRegionsFile(Path file) throws IOException {
        Files.writeString(file, "<XML><Regions><Region><Name>us-east-1</Name><Endpoint><ServiceName>s3</ServiceName>"
                + "<Http>false</Http><Https>true</Https><Hostname>127.0.0.1:" + getPort() + "</Hostname>"
                + "</Endpoint></Region></Regions></XML>");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Only the access key is checked; unlike S3, the signature is never verified.
            if (authorization == null || !authorization.contains("Credential=" + accessKey + "/")) {
                sendError(exchange, 403, "InvalidAccessKeyId");
                return;
            }
            String key = exchange.getRequestURI().getPath().substring(1);
            Path object = root.resolve(key).normalize();
            if (!object.startsWith(root) || key.isEmpty()) {
                sendError(exchange, 400, "InvalidRequest");
                return;
            }
            switch (exchange.getRequestMethod()) {
                case "PUT":
                    byte[] content = readContent(exchange);
                    // A key ending in a slash becomes a folder and its body is dropped, so a later
                    // GET returns an empty body, whereas S3 keeps the bytes sent.
                    if (key.endsWith("/")) {
                        Files.createDirectories(object);
                    } else {
                        // A bucket that does not exist is created here, where S3 answers
                        // NoSuchBucket.
                        Files.createDirectories(object.getParent());
                        Files.write(object, content);
                    }
                    exchange.getResponseHeaders().add("ETag", etag(content));
                    exchange.sendResponseHeaders(200, -1);
                    break;
                case "HEAD":
                case "GET":
                    if (!Files.exists(object)) {
                        sendError(exchange, 404, "NoSuchKey");
                        return;
                    }
                    byte[] stored = Files.isDirectory(object) ? new byte[0] : Files.readAllBytes(object);
                    exchange.getResponseHeaders().add("ETag", etag(stored));
                    // This is always octet-stream, not the stored Content-Type that S3 would
                    // return.
                    exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                    if ("HEAD".equals(exchange.getRequestMethod())) {
                        exchange.getResponseHeaders().add("Content-Length", String.valueOf(stored.length));
                        exchange.sendResponseHeaders(200, -1);
                    } else {
                        exchange.sendResponseHeaders(200, stored.length == 0 ? -1 : stored.length);
                        exchange.getResponseBody().write(stored);
                    }
                    break;
                case "DELETE":
                    Files.deleteIfExists(object);
                    exchange.sendResponseHeaders(204, -1);
                    break;
                default:
                    sendError(exchange, 405, "MethodNotAllowed");
            }
        }
    }

    /**
     * Reads the body, undoing the SDK's aws-chunked encoding ("size;chunk-signature=...\r\n data\r\n").
     */
    private static byte[] readContent(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if (exchange.getRequestHeaders().getFirst("x-amz-decoded-content-length") == null) {
            return in.readAllBytes();
        }
        DataInputStream data = new DataInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            String header = readLine(data);
            // Chunk signatures are ignored, while S3 verifies each one.
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                return out.toByteArray();
            }
            byte[] chunk = new byte[size];
            data.readFully(chunk);
            out.write(chunk);
            readLine(data);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static String etag(byte[] content) {
        try {
            return "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content)) + "\"";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendError(HttpExchange exchange, int status, String code) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + code
                + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Usage: S3StandIn PORT ROOT_FOLDER ACCESS_KEY [REGIONS_FILE]
     */
    public static void main(String[] args) throws Exception {
        S3StandIn standIn = new S3StandIn(Integer.parseInt(args[0]), Paths.get(args[1]).toAbsolutePath(), args[2]);
        if (args.length > 3) {
            standIn.writeRegionsFile(Paths.get(args[3]));
        }
    }
}
