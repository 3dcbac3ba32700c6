/*
 * Stand-in for the HTTPS cloud services of the GitHub App, Azure Repos and Bitbucket Cloud origins:
 *   GET  /secrets/{name}/                   Azure Key Vault: the secret, for a token it issued; else 401 with the
 *                                           challenge naming its sign-in authority https://127.0.0.1:PORT/adfs
 *   POST /adfs/oauth2/token                 the sign-in for Key Vault (an ADFS authority, which the identity SDK
 *                                           reaches without instance discovery): a token for the client id and secret
 *   POST /site/oauth2/access_token          Bitbucket Cloud's OAuth endpoint: an access token for an app
 *                                           installation's JWT (HS256 with its shared secret; iss, sub and qsh)
 *   GET  /{path}.git/info/refs, POST /{path}.git/git-upload-pack
 *                                           git clone and fetch of the bare repository root/{path}.git (Azure Repos,
 *                                           Bitbucket Cloud), for a Bitbucket token it issued or a personal access token
 * Its data folder holds a file per Key Vault secret in secrets/ (named as the secret) and settings.json:
 *   {"clientId", "clientSecret", "personalAccessTokens": [...], "bitbucketInstallations": {"<clientKey>": {"key", "sharedSecret"}}}
 * It serves a self-signed certificate and writes it to the data folder as trust-store.p12
 * (javax.net.ssl.trustStore, password changeit) and ca.pem (git's GIT_SSL_CAINFO).
 */
package stubs.cloud;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.git.SmartHttp;
import stubs.github.GitHubApiStandIn;
import stubs.tls.SelfSignedTls;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CloudStandIn implements AutoCloseable {
    private static final ObjectMapper mapper = new ObjectMapper();
    // one certificate for all instances in a process: the clients' TLS contexts (Netty's default,
    // HttpsURLConnection's) keep the trust store they read first
    private static SelfSignedTls tls;

    private final HttpServer server;
    private final Path root;
    private final Path secrets;
    private final JsonNode settings;
    private final Set<String> vaultTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> gitTokens = ConcurrentHashMap.newKeySet();

    public CloudStandIn(int port, Path root, Path dataDir) throws Exception {
        this.root = root;
        this.secrets = dataDir.resolve("secrets");
        this.settings = mapper.readTree(dataDir.resolve("settings.json").toFile());
        settings.path("personalAccessTokens").forEach(token -> gitTokens.add(token.asText()));
        synchronized (CloudStandIn.class) {
            tls = tls == null ? new SelfSignedTls() : tls;
        }
        tls.writeTrustStore(dataDir.resolve("trust-store.p12"));
        tls.writePem(dataDir.resolve("ca.pem"));
        this.server = tls.createServer(port);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public String getUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            System.out.println("[cloud] " + exchange.getRequestMethod() + " " + path);
            if (path.startsWith("/secrets/")) {
                // Only the secret name is kept: a version segment in the path is ignored and the
                // current file is always served with version 1 in its id, unlike Key Vault, which
                // returns the version asked for.
                getSecret(exchange, path.substring("/secrets/".length()).replaceAll("/.*", ""), authorization.replaceFirst("^Bearer ", ""));
            } else if (path.equals("/adfs/oauth2/token")) {
                Map<String, String> form = readForm(exchange);
                boolean known = "client_credentials".equals(form.get("grant_type")) && settings.path("clientId").asText().equals(form.get("client_id"))
                        && settings.path("clientSecret").asText().equals(form.get("client_secret"));
                // This token never expires here, although expires_in says one hour.
                GitHubApiStandIn.send(exchange, known ? 200 : 401, known ? issue(vaultTokens).put("expires_in", 3600)
                        : mapper.createObjectNode().put("error", "invalid_client").put("error_description", "Unknown client or wrong secret"));
            } else if (path.equals("/site/oauth2/access_token")) {
                issueBitbucketToken(exchange, path, authorization.replaceFirst("^JWT ", ""));
            } else if (path.contains(".git/")) {
                if (!gitTokens.contains(String.valueOf(SmartHttp.basicPassword(exchange)))) {
                    SmartHttp.askForCredentials(exchange);
                    return;
                }
                SmartHttp.serve(exchange, root);
            } else {
                GitHubApiStandIn.send(exchange, 404, error("NotFound", path));
            }
        } catch (Exception e) {
            GitHubApiStandIn.send(exchange, 500, error("InternalError", e.toString()));
        }
    }

    /**
     * The api-version query parameter is not checked here, whereas Key Vault rejects a call that
     * lacks it.
     */
    private void getSecret(HttpExchange exchange, String name, String token) throws IOException {
        Path secret = secrets.resolve(name);
        if (!vaultTokens.contains(token)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer authorization=\"" + getUrl() + "/adfs\", resource=\"https://1\"");
            GitHubApiStandIn.send(exchange, 401, error("Unauthorized", "AKV10000: Request is missing a Bearer or PoP token."));
        } else if (!Files.isRegularFile(secret)) {
            GitHubApiStandIn.send(exchange, 404, error("SecretNotFound", "A secret with (name/id) " + name + " was not found in this key vault."));
        } else {
            ObjectNode answer = mapper.createObjectNode().put("value", Files.readString(secret)).put("id", getUrl() + "/secrets/" + name + "/1");
            answer.putObject("attributes").put("enabled", true);
            GitHubApiStandIn.send(exchange, 200, answer);
        }
    }

    /**
     * Issues a token for a JWT signed with the shared secret of the installation it names (sub),
     * issued by that installation's app (iss), for this call (qsh) and not expired.
     */
    private void issueBitbucketToken(HttpExchange exchange, String path, String jwtToken) throws Exception {
        if (!"urn:bitbucket:oauth2:jwt".equals(readForm(exchange).get("grant_type"))) {
            GitHubApiStandIn.send(exchange, 400, mapper.createObjectNode().put("error", "unsupported_grant_type"));
            return;
        }
        String qsh = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(("POST&" + path + "&").getBytes(StandardCharsets.UTF_8)));
        try {
            JsonNode installation = settings.path("bitbucketInstallations").path(JWT.decode(jwtToken).getSubject());
            JWT.require(Algorithm.HMAC256(installation.path("sharedSecret").asText())).withIssuer(installation.path("key").asText())
                    .withClaim("qsh", qsh).build().verify(jwtToken);
        } catch (Exception e) {
            GitHubApiStandIn.send(exchange, 401, mapper.createObjectNode().put("error", "invalid_grant").put("error_description", e.getMessage()));
            return;
        }
        // Tokens issued here never expire, whatever expires_in says, and they open every
        // repository under root.
        GitHubApiStandIn.send(exchange, 200, issue(gitTokens).put("expires_in", 7200).put("scopes", "repository"));
    }

    private static ObjectNode issue(Set<String> tokens) {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return mapper.createObjectNode().put("access_token", token).put("token_type", "Bearer");
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static ObjectNode error(String code, String message) {
        ObjectNode answer = mapper.createObjectNode();
        answer.putObject("error").put("code", code).put("message", message);
        return answer;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Usage: CloudStandIn PORT REPOSITORIES_ROOT DATA_FOLDER
     */
    public static void main(String[] args) throws Exception {
        CloudStandIn standIn = new CloudStandIn(Integer.parseInt(args[0]), Path.of(args[1]).toAbsolutePath(), Path.of(args[2]));
        System.out.println("[cloud] listening on " + standIn.getUrl());
    }
}
