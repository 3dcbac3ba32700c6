/*
 * Stand-in for the GitHub REST API (api.github.com, or a GitHub Enterprise server's /api/v3) as the
 * scanner calls it:
 *   POST /app/installations/{id}/access_tokens   an installation token for a GitHub App JWT (RS256,
 *                                                checked against the app's registered public key)
 *   GET  /repos/{owner}/{repo}/git/ref/heads/{branch}
 *   POST /repos/{owner}/{repo}/git/refs          {"ref","sha"}
 *   PUT  /repos/{owner}/{repo}/contents/{path}   {"message","content"(Base64),"branch"}: commits the file
 *   GET  /{owner}/{repo}.git/info/refs, POST /{owner}/{repo}.git/git-upload-pack   git clone and fetch
 * The repositories are the bare git repositories root/{owner}/{repo}.git; repository calls and git
 * need a token it issued.
 */
package stubs.github;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.git.SmartHttp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * Answers GitHub's REST and git calls from the bare repositories under root, keeping the
 * registered apps and the tokens it issued in memory for the life of the server.
 */
public class GitHubApiStandIn implements AutoCloseable {
    private static final ObjectMapper mapper = new ObjectMapper();

    private final HttpServer server;
    private final Path root;
    private final Map<String, RSAPublicKey> apps = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public GitHubApiStandIn(int port, Path root) throws IOException {
        this.root = root;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Registers a GitHub App by its id and public key.
     */
    public void addApp(String applicationId, RSAPublicKey publicKey) {
        apps.put(applicationId, publicKey);
    }

    /**
     * The installation a token was issued for, or null.
     */
    public String getInstallation(String token) {
        return tokens.get(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/", 5);
            String method = exchange.getRequestMethod();
            if (path.length > 2 && path[1].endsWith(".git")) {
                if (tokens.containsKey(String.valueOf(SmartHttp.basicPassword(exchange)))) {
                    SmartHttp.serve(exchange, root);
                } else {
                    SmartHttp.askForCredentials(exchange);
                }
                return;
            }
            JsonNode body = mapper.readTree(exchange.getRequestBody().readAllBytes());
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^(Bearer|token) ", "");
            if ("POST".equals(method) && path.length == 4 && path[0].equals("app") && path[3].equals("access_tokens")) {
                issueToken(exchange, authorization, path[2]);
            } else if (path.length < 4 || !path[0].equals("repos") || !tokens.containsKey(authorization)) {
                send(exchange, 401, message("Bad credentials"));
            } else {
                File gitDir = root.resolve(path[1]).resolve(path[2] + ".git").toFile();
                // A repository that does not exist makes this build throw, so the call gets 500
                // from the catch below, where GitHub answers 404.
                try (Repository repository = new FileRepositoryBuilder().setGitDir(gitDir).setMustExist(true).build()) {
                    String rest = path[3] + (path.length > 4 ? "/" + path[4] : "");
                    if ("GET".equals(method) && rest.startsWith("git/ref/heads/")) {
                        ObjectId sha = repository.resolve(Constants.R_HEADS + rest.substring("git/ref/heads/".length()));
                        send(exchange, sha == null ? 404 : 200, sha == null ? message("Not Found") : ref(rest.substring("git/ref/".length()), sha));
                    } else if ("POST".equals(method) && rest.equals("git/refs")) {
                        RefUpdate update = repository.updateRef(body.path("ref").asText());
                        update.setNewObjectId(ObjectId.fromString(body.path("sha").asText()));
                        update.setExpectedOldObjectId(ObjectId.zeroId());
                        RefUpdate.Result result = update.update();
                        send(exchange, result == RefUpdate.Result.NEW ? 201 : 422, result == RefUpdate.Result.NEW
                                ? ref(body.path("ref").asText(), update.getNewObjectId()) : message("Reference update " + result));
                    } else if ("PUT".equals(method) && path[3].equals("contents") && path.length > 4) {
                        // The body's sha is ignored: an existing file is overwritten and the
                        // answer is always 201 (or 409), while GitHub requires the current blob
                        // sha to update an existing file and answers 200 for an update.
                        ObjectId commit = commitFile(repository, body.path("branch").asText(), path[4],
                                Base64.getMimeDecoder().decode(body.path("content").asText()), body.path("message").asText());
                        send(exchange, commit == null ? 409 : 201, commit == null ? message("Branch moved or missing")
                                : mapper.createObjectNode().set("commit", mapper.createObjectNode().put("sha", commit.name())));
                    } else {
                        send(exchange, 404, message("Not Found"));
                    }
                }
            }
        } catch (Exception e) {
            send(exchange, 500, message(e.toString()));
        }
    }

    /**
     * Issues a token when the JWT is signed by the app it names (iss) and not expired.
     */
    private void issueToken(HttpExchange exchange, String jwtToken, String installationId) throws IOException {
        try {
            DecodedJWT decoded = JWT.decode(jwtToken);
            RSAPublicKey publicKey = apps.get(decoded.getIssuer());
            if (publicKey == null) {
                send(exchange, 401, message("Unknown application " + decoded.getIssuer()));
                return;
            }
            // Only the signature and the time claims the token carries are checked, while GitHub
            // also requires exp and rejects one more than ten minutes ahead.
            JWT.require(Algorithm.RSA256(publicKey, null)).build().verify(jwtToken);
        } catch (Exception e) {
            send(exchange, 401, message("A JSON web token could not be decoded: " + e.getMessage()));
            return;
        }
        String token = "ghs_" + UUID.randomUUID().toString().replace("-", "");
        // The token stays valid until the server stops, whatever expires_at says, while GitHub's
        // installation tokens stop working after that hour.
        tokens.put(token, installationId);
        send(exchange, 201, mapper.createObjectNode().put("token", token).put("expires_at", Instant.now().plusSeconds(3600).toString()));
    }

    /**
     * Commits the file onto the branch's head; null when the branch doesn't exist or moved meanwhile.
     */
    private static ObjectId commitFile(Repository repository, String branch, String filePath, byte[] content, String message) throws IOException {
        ObjectId head = repository.resolve(Constants.R_HEADS + branch);
        if (head == null) {
            return null;
        }
        try (ObjectInserter inserter = repository.newObjectInserter(); RevWalk walk = new RevWalk(repository)) {
            RevCommit parent = walk.parseCommit(head);
            ObjectId blob = inserter.insert(Constants.OBJ_BLOB, content);
            DirCache index = DirCache.read(repository.newObjectReader(), parent.getTree());
            DirCacheEditor editor = index.editor();
            editor.add(new DirCacheEditor.PathEdit(filePath) {
                @Override
                public void apply(DirCacheEntry entry) {
                    entry.setFileMode(FileMode.REGULAR_FILE);
                    entry.setObjectId(blob);
                }
            });
            editor.finish();
            PersonIdent author = new PersonIdent("GitHub API stand-in", "api@127.0.0.1");
            CommitBuilder commit = new CommitBuilder();
            commit.setTreeId(index.writeTree(inserter));
            commit.setParentId(head);
            commit.setAuthor(author);
            commit.setCommitter(author);
            commit.setMessage(message);
            ObjectId commitId = inserter.insert(commit);
            inserter.flush();
            RefUpdate update = repository.updateRef(Constants.R_HEADS + branch);
            update.setNewObjectId(commitId);
            update.setExpectedOldObjectId(head);
            return update.update() == RefUpdate.Result.FAST_FORWARD ? commitId : null;
        }
    }

    private static ObjectNode ref(String ref, ObjectId sha) {
        ObjectNode answer = mapper.createObjectNode().put("ref", ref.startsWith("refs/") ? ref : "refs/" + ref);
        // The type is always commit, while GitHub reports the type of the object the ref points
        // to, such as a tag.
        answer.putObject("object").put("sha", sha.name()).put("type", "commit");
        return answer;
    }

    static ObjectNode message(String text) {
        return mapper.createObjectNode().put("message", text);
    }

    public static void send(HttpExchange exchange, int status, JsonNode answer) throws IOException {
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Usage: GitHubApiStandIn PORT REPOSITORIES_ROOT [APPLICATION_ID PUBLIC_KEY_PEM_FILE]
     */
    public static void main(String[] args) throws Exception {
        GitHubApiStandIn standIn = new GitHubApiStandIn(Integer.parseInt(args[0]), Path.of(args[1]).toAbsolutePath());
        if (args.length > 3) {
            String pem = java.nio.file.Files.readString(Path.of(args[3])).replaceAll("-----[A-Z ]+-----|\\s", "");
            standIn.addApp(args[2], (RSAPublicKey) java.security.KeyFactory.getInstance("RSA")
                    .generatePublic(new java.security.spec.X509EncodedKeySpec(Base64.getDecoder().decode(pem))));
        }
        System.out.println("[github] listening on " + standIn.getUrl());
    }
}
