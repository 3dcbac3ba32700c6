/*
 * Stand-in for the clone service behind the GitHub persisted clone (the scanner's CloneConnector):
 *   POST /api/internal/clone        {"cloneUrl","accessToken","organizationId"} -> {"jobId"}
 *   GET  /api/internal/clone/{id}   {"jobId","status":IN_PROGRESS|COMPLETED|FAILED,"message","repositoryUrl"}
 * A job mirrors the repository (JGit, with x-access-token and the token for http(s) URLs) into
 * root/{organizationId}/, or refreshes the mirror it already holds, and gives its file:// URL.
 */
package stubs.github;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class CloneServiceStandIn implements AutoCloseable {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final String PATH = "/api/internal/clone";

    private final HttpServer server;
    private final Path root;
    private final Map<String, ObjectNode> jobs = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public CloneServiceStandIn(int port, Path root) throws IOException {
        this.root = root;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext(PATH, this::handle);
        this.server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.equals(PATH)) {
                JsonNode request = mapper.readTree(exchange.getRequestBody().readAllBytes());
                String jobId = UUID.randomUUID().toString();
                ObjectNode job = mapper.createObjectNode().put("jobId", jobId).put("status", "IN_PROGRESS");
                jobs.put(jobId, job);
                executor.execute(() -> run(job, request));
                GitHubApiStandIn.send(exchange, 200, mapper.createObjectNode().put("jobId", jobId));
            } else if ("GET".equals(exchange.getRequestMethod()) && jobs.containsKey(path.substring(path.lastIndexOf('/') + 1))) {
                ObjectNode job = jobs.get(path.substring(path.lastIndexOf('/') + 1));
                synchronized (job) {
                    GitHubApiStandIn.send(exchange, 200, job.deepCopy());
                }
            } else {
                GitHubApiStandIn.send(exchange, 404, GitHubApiStandIn.message("Not Found"));
            }
        }
    }

    private void run(ObjectNode job, JsonNode request) {
        String cloneUrl = request.path("cloneUrl").asText();
        String token = request.path("accessToken").asText("");
        UsernamePasswordCredentialsProvider credentials = new UsernamePasswordCredentialsProvider("x-access-token", token);
        try {
            File mirror = root.resolve(request.path("organizationId").asText("none")).resolve(
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(cloneUrl.getBytes(StandardCharsets.UTF_8))) + ".git").toFile();
            if (mirror.exists()) {
                try (Git git = Git.open(mirror)) {
                    git.fetch().setRemote(cloneUrl).setRefSpecs(new RefSpec("+refs/*:refs/*")).setRemoveDeletedRefs(true)
                            .setCredentialsProvider(credentials).call();
                }
            } else {
                Git.cloneRepository().setURI(cloneUrl).setDirectory(mirror).setMirror(true).setCredentialsProvider(credentials).call().close();
            }
            synchronized (job) {
                job.put("status", "COMPLETED").put("repositoryUrl", mirror.toPath().toUri().toString());
            }
        } catch (Exception e) {
            synchronized (job) {
                job.put("status", "FAILED").put("message", e.getMessage());
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Usage: CloneServiceStandIn PORT MIRRORS_ROOT
     */
    public static void main(String[] args) throws IOException {
        CloneServiceStandIn standIn = new CloneServiceStandIn(Integer.parseInt(args[0]), Path.of(args[1]).toAbsolutePath());
        System.out.println("[clone] listening on " + standIn.getUrl());
    }
}
