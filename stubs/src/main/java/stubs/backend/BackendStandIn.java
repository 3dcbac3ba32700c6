/*
 * Stand-in for the scanner's backend service (the server at scm.scanner.wss.url), for local runs
 * and tests. It serves the routes the scanner, the agent client and the reachability lookup call:
 *   POST /internal/v1.0                              by requestType (scan queue, states, configuration, routing, attributes)
 *   POST /api/v1.0                                   echoLogs
 *   POST /agent                                      agent update and summary scan, vulnerable entities lookup
 *   GET  /api/v2.0/projects/{token}/alerts/security  a project's security alerts (API 2.0)
 * Its state lives in memory, filled from the JSON files of a data folder (see the README); it
 * answers from that data and from what it receives, and records and prints every call.
 */
package stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import stubs.github.GitHubApiStandIn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A request moves from queue to handedOut when a poller takes it, and returns to the end of queue
 * only when its state is set to PENDING_RETRY or its routing key changes; any other state update
 * leaves it in handedOut.
 */
public class BackendStandIn {

    /**
     * One call received: HTTP method, path (with its query), requestType (null when the body has
     * none) and body (an empty object for a GET).
     */
    public record Call(String method, String path, String requestType, JsonNode body) {
    }

    /**
     * Parses both the request bodies and the data files.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final JsonNodeFactory json = JsonNodeFactory.instance;
    /**
     * Marks configuration values to encrypt; the prefix is kept on the encrypted value sent out.
     */
    private static final String ENCRYPT_PREFIX = "encrypt:";
    /**
     * The project token is the decoded path text between this prefix and "/alerts/security".
     */
    private static final String ALERTS_PATH = "/api/v2.0/projects/";

    private final HttpServer server;
    /**
     * Guarded by synchronizing on the list itself, because handle adds to it while tests read it.
     */
    private final List<Call> calls = new ArrayList<>();
    /**
     * First in, first out, in the order of requests.json; requeued requests go to the end.
     */
    private final LinkedList<ObjectNode> queue = new LinkedList<>();
    /**
     * Keyed by the id as text, which is the requestId the scanner sends back in state updates and
     * routing lookups.
     */
    private final Map<String, ObjectNode> handedOut = new ConcurrentHashMap<>();
    /**
     * Each data field is a missing node when its file is absent, so path lookups on it give
     * missing nodes and loops over it run zero times.
     */
    private final JsonNode settings;
    private final JsonNode agentConfigurations;
    private final JsonNode entitlements;
    private final JsonNode routing;
    private final JsonNode entityAttributes;
    private final JsonNode vulnerabilities;
    private final JsonNode alerts;
    /**
     * Kept above every id seen so far, so generated ids never repeat one given in requests.json.
     */
    private int nextRequestId = 1;

    public static void main(String[] args) throws IOException {
        // Exit status 2 marks wrong usage; anything other than exactly port and folder is refused.
        if (args.length != 2) {
            System.err.println("usage: BackendStandIn <port> <dataDir>");
            System.exit(2);
        }
        BackendStandIn standIn = new BackendStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("[backend] listening on http://127.0.0.1:" + standIn.getPort());
    }

    /**
     * Loads the data folder and starts serving on 127.0.0.1:port (0 picks a free port).
     */
    public BackendStandIn(int port, Path dataDir) throws IOException {
        settings = read(dataDir, "settings.json");
        agentConfigurations = read(dataDir, "agent-configurations.json");
        entitlements = read(dataDir, "entitlements.json");
        routing = read(dataDir, "routing.json");
        entityAttributes = read(dataDir, "entity-attributes.json");
        vulnerabilities = read(dataDir, "vulnerabilities.json");
        alerts = read(dataDir, "alerts.json");
        // Each entry must be a JSON object, else the cast throws and the constructor fails; a
        // missing requests.json leaves the queue empty.
        for (JsonNode request : read(dataDir, "requests.json")) {
            queue.add(toQueuedRequest((ObjectNode) request.deepCopy()));
        }
        // Bound to the loopback address only; a backlog of 0 lets the system pick its default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One context for "/" sends every path to handle, which does all routing itself.
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while the server keeps
     * recording.
     */
    public List<Call> getCalls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /**
     * requestType must not be null; calls whose body has no requestType never match.
     */
    public List<Call> getCalls(String requestType) {
        return getCalls().stream().filter(call -> requestType.equals(call.requestType())).collect(Collectors.toList());
    }

    /**
     * The call is recorded and printed before routing, so rejected calls show up in getCalls too,
     * but a body that is not JSON throws before recording and gets 500.
     */
    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        JsonNode body = json.objectNode();
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        int status = 200;
        JsonNode answer;
        try {
            // An empty body keeps the empty object, so a GET or an empty POST has a null
            // requestType.
            if (bytes.length > 0) {
                body = mapper.readTree(bytes);
            }
            // textValue gives null both when requestType is absent and when it is not a JSON
            // string.
            String requestType = body.path("requestType").textValue();
            // The recorded path is the raw, undecoded one with its query appended.
            Call call = new Call(exchange.getRequestMethod(), uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()),
                    requestType, body);
            synchronized (calls) {
                calls.add(call);
            }
            System.out.println("[backend] " + call.method() + " " + call.path() + (requestType == null ? "" : " " + requestType) + " " + abbreviate(body.toString()));
            // Checked before the method test, so this is the only GET answered; e.g.
            // "/api/v2.0/projects/abc/alerts/security" gives token "abc".
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(ALERTS_PATH) && path.endsWith("/alerts/security")) {
                answer = alerts(path.substring(ALERTS_PATH.length(), path.length() - "/alerts/security".length()), uri.getRawQuery());
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                status = 404;
                answer = message("No route " + exchange.getRequestMethod() + " " + path);
            } else if (!path.equals("/agent") && !path.equals("/internal/v1.0") && !path.equals("/api/v1.0")) {
                status = 404;
                answer = message("No route POST " + path);
            } else if (!path.equals("/agent") && settings.hasNonNull("accessKey")
                    && !settings.get("accessKey").asText().equals(body.path("userKey").asText())) {
                status = 401;
                answer = message("Invalid user key");
            } else {
                // A handler returns null for a requestType it does not know, which becomes 400
                // below.
                answer = path.equals("/agent") ? agent(requestType, body) : path.equals("/api/v1.0") ? api(requestType) : internal(requestType, body);
                if (answer == null) {
                    status = 400;
                    answer = message("Unknown requestType " + requestType + " at " + path);
                }
            }
        } catch (Exception e) {
            status = 500;
            answer = message(e.toString());
        }
        GitHubApiStandIn.send(exchange, status, answer);
    }

    private JsonNode internal(String requestType, JsonNode body) throws GeneralSecurityException {
        // String.valueOf turns a null requestType into "null", so the switch does not throw and
        // falls to default.
        switch (String.valueOf(requestType)) {
            case "getNextSourceControlScanRequest":
                return nextRequest(body.path("routingKey").textValue());
            case "updateSourceControlScanRequestState":
                // Only PENDING_RETRY puts the request back; other states are just acknowledged.
                if ("PENDING_RETRY".equals(body.path("state").asText())) {
                    requeue(body.path("requestId").asText(), null);
                }
                return json.objectNode();
            case "keepAliveSourceControlScanRequest":
            case "addQueueMessage":
                return json.objectNode();
            case "getAgentConfiguration":
                return agentConfiguration(body.path("orgToken").asText());
            case "getOrganizationEntitlements":
                // entitlements.json maps a client organization token to its entitlement array;
                // anything not an array answers an empty one.
                JsonNode granted = entitlements.path(body.path("clientOrgToken").asText());
                return json.objectNode().set("domainEntitlements", granted.isArray() ? granted : json.arrayNode());
            case "getSourceControlScanRoutingKey":
                return json.objectNode().put("routingKey", routingKey(body));
            case "getSourceControlScanRoutingRules":
                return json.objectNode().set("rules", routing.path("rules").isArray() ? routing.get("rules") : json.arrayNode());
            case "getAttributesByEntity":
                ArrayNode attributes = json.arrayNode();
                // entity-attributes.json nests entityName, then entityId, then key-value pairs;
                // each pair becomes one attributeKey/attributeValue entry, values sent as text.
                entityAttributes.path(body.path("entityName").asText()).path(body.path("entityId").asText()).fields()
                        .forEachRemaining(entry -> attributes.addObject().put("attributeKey", entry.getKey())
                                .put("attributeValue", entry.getValue().asText()));
                return json.objectNode().set("entitiesAttributes", attributes);
            default:
                return null;
        }
    }

    private JsonNode api(String requestType) {
        return "echoLogs".equals(requestType) ? json.objectNode() : null;
    }

    /**
     * The agent's inventory update and summary scan (answered with what they carried), and the
     * vulnerable entities lookup.
     */
    private JsonNode agent(String requestType, JsonNode body) {
        // Counts only the top-level dependencies array of each project: two projects with 3 and 2
        // dependencies answer projects 2, dependencies 5.
        if ("UPDATE".equals(requestType) || "SUMMARY_SCAN".equals(requestType)) {
            int dependencies = 0;
            for (JsonNode project : body.path("projects")) {
                dependencies += project.path("dependencies").size();
            }
            return json.objectNode().put("orgToken", body.path("orgToken").asText())
                    .put("projects", body.path("projects").size()).put("dependencies", dependencies);
        }
        if ("getVulnerableEntities".equals(requestType)) {
            ArrayNode answered = json.arrayNode();
            for (JsonNode dependency : body.path("dependencies")) {
                ArrayNode found = json.arrayNode();
                // Every matching known entry adds its vulnerabilities, so each must carry a
                // vulnerabilities array; dependencies with none found are left out of the answer.
                for (JsonNode known : vulnerabilities) {
                    if (matches(known, dependency)) {
                        found.addAll((ArrayNode) known.path("vulnerabilities"));
                    }
                }
                if (!found.isEmpty()) {
                    answered.addObject().put("id", dependency.path("id").asText()).set("vulnerabilities", found);
                }
            }
            return json.objectNode().set("dependencies", answered);
        }
        return null;
    }

    /**
     * The first queued request whose routing key fits the poller's (a request or a poller without
     * one fits any), or an empty object.
     */
    private synchronized JsonNode nextRequest(String routingKey) {
        // The iterator removes the first fitting request, keeping queue order for the rest.
        for (Iterator<ObjectNode> it = queue.iterator(); it.hasNext(); ) {
            ObjectNode request = it.next();
            String requestRoutingKey = request.path("sourceControlScanParams").path("routingKey").textValue();
            // With poller key "large" and queued keys null, "small", "large", the first request is
            // taken because a request without a key fits any poller.
            if (routingKey == null || requestRoutingKey == null || routingKey.equals(requestRoutingKey)) {
                it.remove();
                // Counts hand-outs per request, starting from 0 when the field is absent.
                request.put("dequeueCount", request.path("dequeueCount").asInt() + 1);
                handedOut.put(request.get("id").asText(), request);
                // The same node is returned and kept in handedOut, so a routing key set later
                // shows up when it is handed out again.
                return json.objectNode().set("request", request);
            }
        }
        return json.objectNode();
    }

    /**
     * Puts a handed-out request back in the queue, with a new routing key when one is given.
     */
    private synchronized void requeue(String requestId, String routingKey) {
        // Removing it means an id is requeued at most once per hand-out; unknown or already
        // requeued ids do nothing.
        ObjectNode request = handedOut.remove(requestId);
        if (request != null) {
            if (routingKey != null) {
                ((ObjectNode) request.get("sourceControlScanParams")).put("routingKey", routingKey);
            }
            queue.add(request);
        }
    }

    /**
     * Sets the id a request lacks, and writes non-text parameters as the JSON text the scanner reads.
     */
    private synchronized ObjectNode toQueuedRequest(ObjectNode request) {
        // Ids given in the file are kept; only missing ones take the counter.
        if (!request.hasNonNull("id")) {
            request.put("id", nextRequestId);
        }
        // A first request with id 5 sets the counter to max(1, 5) + 1 = 6, so a following request
        // without id gets 6 and the counter becomes 7; a non-numeric id reads as 0 and leaves the
        // counter as it was.
        nextRequestId = Math.max(nextRequestId, request.get("id").asInt()) + 1;
        // Creates an empty params object when the field is absent or not an object, so requeue can
        // always set a routing key in it.
        ObjectNode params = request.get("sourceControlScanParams") instanceof ObjectNode existing ? existing : request.putObject("sourceControlScanParams");
        params.fields().forEachRemaining(entry -> {
            // For example ["main"] becomes the text "[\"main\"]" and 42 becomes "42"; text values
            // stay as they are.
            if (!entry.getValue().isTextual()) {
                entry.setValue(json.textNode(entry.getValue().toString()));
            }
        });
        return request;
    }

    /**
     * The organization's configuration; values stored as "encrypt:<plain>" go out encrypted as
     * "encrypt:<cipher>" under settings.json's agentConfigSecret.
     */
    private JsonNode agentConfiguration(String orgToken) throws GeneralSecurityException {
        // An unknown organization gets an empty object with no configuration field.
        JsonNode stored = agentConfigurations.get(orgToken);
        if (stored == null) {
            return json.objectNode();
        }
        ObjectNode configuration = json.objectNode();
        for (Iterator<Map.Entry<String, JsonNode>> it = stored.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            String value = entry.getValue().asText();
            // Each value is sent as text; only prefixed ones are encrypted, and each call gives a
            // different cipher text since the IV is random.
            configuration.put(entry.getKey(), value.startsWith(ENCRYPT_PREFIX)
                    ? ENCRYPT_PREFIX + encrypt(value.substring(ENCRYPT_PREFIX.length()), settings.path("agentConfigSecret").asText())
                    : value);
        }
        return json.objectNode().set("configuration", configuration);
    }

    /**
     * The key of the first rule whose count (files or linesOfCode) meets its operator and value;
     * otherwise the routing group sent. A changed key puts the request back in the queue under it.
     */
    private String routingKey(JsonNode body) {
        // The routing group sent is the default key when no rule holds.
        String key = body.path("routingGroup").asText();
        for (JsonNode rule : routing.path("rules")) {
            // A rule's type names a numeric field of the body, such as files or linesOfCode; an
            // absent field counts as 0.
            long count = body.path(rule.path("type").asText()).asLong();
            long value = rule.path("value").asLong();
            // Any other operator means equality. A rule type files, operator ">", value 1000,
            // routingKey "large" turns files 1500 into "large".
            boolean holds = switch (rule.path("operator").asText()) {
                case ">" -> count > value;
                case ">=" -> count >= value;
                case "<" -> count < value;
                case "<=" -> count <= value;
                default -> count == value;
            };
            if (holds) {
                key = rule.path("routingKey").asText();
                break;
            }
        }
        // The request must still be in handedOut for this to requeue it under the new key.
        if (!key.equals(body.path("routingGroup").asText())) {
            requeue(body.path("requestId").asText(), key);
        }
        return key;
    }

    /**
     * Matches by a shared sha1 (sha1 or additionalSha1 on either side) or by groupId, artifactId
     * and version together.
     */
    private static boolean matches(JsonNode known, JsonNode dependency) {
        // Empty sha1s on the dependency side are skipped, so two absent sha1s never match each
        // other.
        List<String> knownSha1s = List.of(known.path("sha1").asText(), known.path("additionalSha1").asText());
        for (String sha1 : List.of(dependency.path("sha1").asText(), dependency.path("additionalSha1").asText())) {
            if (!sha1.isEmpty() && knownSha1s.contains(sha1)) {
                return true;
            }
        }
        // Needs a known artifactId; absent fields read as empty text on both sides, so a known
        // entry without version matches a dependency without version.
        return known.hasNonNull("artifactId")
                && List.of("groupId", "artifactId", "version").stream().allMatch(field -> known.path(field).asText().equals(dependency.path(field).asText()));
    }

    /**
     * The project's alerts, one page of them when page and pageSize are given.
     */
    private JsonNode alerts(String projectToken, String query) {
        // An unknown project answers an empty list.
        ArrayNode all = alerts.path(projectToken).isArray() ? (ArrayNode) alerts.get(projectToken) : json.arrayNode();
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String param : query.split("&")) {
                // Parameters are split on "&" and "=" without URL decoding.
                String[] pair = param.split("=", 2);
                params.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        // Without pageSize the whole list is one page; the floor of 1 keeps an empty list from
        // giving size 0.
        int pageSize = Integer.parseInt(params.getOrDefault("pageSize", String.valueOf(Math.max(all.size(), 1))));
        int page = Integer.parseInt(params.getOrDefault("page", "0"));
        ArrayNode response = json.arrayNode();
        // With 5 alerts, pageSize 2 and page 2, this copies index 4 only, and isLastPage is true
        // since 3 * 2 = 6 >= 5; a page past the end copies nothing.
        for (int i = page * pageSize; i < Math.min(all.size(), (page + 1) * pageSize); i++) {
            response.add(all.get(i));
        }
        ObjectNode answer = json.objectNode();
        answer.set("response", response);
        answer.putObject("additionalData").put("totalItems", all.size()).put("isLastPage", (page + 1) * pageSize >= all.size());
        return answer;
    }

    private static String encrypt(String plain, String secret) throws GeneralSecurityException {
        // The 12-byte IV is prepended to the GCM output, which ends with the 128-bit tag, and the
        // whole is Base64-encoded.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The SHA-256 digest of the secret gives a 32-byte key, so this is AES-256.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES"),
                new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /**
     * An absent file gives a missing node; a present file that is not valid JSON throws and fails
     * the constructor.
     */
    private static JsonNode read(Path dataDir, String fileName) throws IOException {
        Path file = dataDir.resolve(fileName);
        return Files.exists(file) ? mapper.readTree(file.toFile()) : json.missingNode();
    }

    private static ObjectNode message(String text) {
        return json.objectNode().put("message", text);
    }

    /**
     * Caps each printed body at 2000 characters plus "...".
     */
    private static String abbreviate(String text) {
        return text.length() > 2000 ? text.substring(0, 2000) + "..." : text;
    }
}
