/*
 * Runs MainApp.startSourceControlScan end to end against a BackendStandIn on a local port and
 * against real bare Git repositories under a temporary folder. Each test calls start to queue its
 * requests and load settings, then reads back what the backend recorded: state updates, the
 * results update and queued failure messages. Shared singletons (PublishResultsMsg, the
 * configuration and MainApp's static logger fields) are reset in start. cleanUp stops the backend
 * and removes temporary files and the logging appender after each test.
 */
package com.valsanor.github.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valsanor.github.scanner.model.queue.PublishResultsMsg;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.SCSLogContext;
import com.valsanor.github.scanner.utils.cleaner.CleanerUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import stubs.backend.BackendStandIn;

/**
 * Each test queues its request at the backend stand-in before the scanner starts, so the first
 * poll takes it, and runs the program's start after main's own set-up (logger, scanner log file).
 */
class MainAppTest {
    private final SCSLogContext ctx = new SCSLogContext();
    private final ObjectMapper mapper = new ObjectMapper();
    @TempDir
    private Path temp;
    private BackendStandIn backend;

    @AfterEach
    void cleanUp() {
        // start creates a new backend in every test, so the one from this test is stopped here
        // before the next test builds its own.
        backend.stop();
        CleanerUtils.deleteTempFiles(ctx);
        CleanerUtils.clearLoggingAppender();
    }

    @Test
    void healthCheckAnswersWhileWaitingForWork() throws Exception {
        start("[]");
        CompletableFuture<Integer> status = new CompletableFuture<>();
        // With an empty queue the scan keeps waiting for work, so it runs on its own thread, and
        // its exit code is captured in status.
        Thread scanner = new Thread(() -> status.complete(new MainApp().startSourceControlScan(ctx)));
        scanner.start();
        // Waits up to 20 seconds for the first poll, so the health check below is sent only once
        // the scanner is up.
        long deadline = System.currentTimeMillis() + 20000;
        while (backend.getCalls("getNextSourceControlScanRequest").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // Port 9393 is fixed rather than taken from the backend; the health-check JSON reports the
        // scanner version and a positive maximum heap in MB.
        HttpResponse<String> health = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9393/health-check")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, health.statusCode());
        JsonNode info = mapper.readTree(health.body());
        assertEquals("1.0.0-SNAPSHOT", info.get("Scanner Version").asText());
        assertTrue(info.get("maxHeapSizeMB").asLong() > 0);
        assertEquals(1, backend.getCalls("getNextSourceControlScanRequest").size());
        assertTrue(scanner.isAlive());
        // Interrupting the thread ends the scan, which then returns 1.
        scanner.interrupt();
        assertEquals(1, status.get());
    }

    @Test
    void queuedScaRequestEndsDoneWithItsUpdateAndItsLogsOnTheLogBranch() throws Exception {
        // The scanned repository holds one jar on main; the log repository's scan-logs branch
        // receives the scan's zipped logs.
        String repository = bareRepository("repo.git", "main", "lib/demo-lib-1.0.jar");
        String logs = bareRepository("logs.git", "scan-logs", "README");
        start("[{\"requestOrigin\":\"github-scanner\",\"cloneUrl\":\"" + repository + "\",\"hookName\":\"main\",\"orgToken\":\"org-1\","
                + "\"projectToken\":\"proj-1\",\"logContext\":\"scan1\",\"sourceControlScanParams\":{\"owner\":\"acme\",\"repository\":\"repo\","
                + "\"logRepoCloneUrl\":\"" + logs + "\",\"logRepoBranchName\":\"scan-logs\"}}]");

        assertEquals(0, new MainApp().startSourceControlScan(ctx));
        assertEquals(List.of("CLONING", "SCANNING", "DONE"), states());
        JsonNode update = backend.getCalls("UPDATE").get(0).body();
        assertEquals("demo-lib", update.at("/projects/0/dependencies/0/artifactId").asText());
        // Both log names use the first 10 characters of the context id; the expected list is in
        // sorted order because zipEntries sorts the names.
        assertEquals(List.of("external_" + ctx.getContextId().substring(0, 10) + "_scan1.log", "scanner_" + ctx.getContextId().substring(0, 10) + ".log"),
                zipEntries(temp.resolve("logs.git"), "scan-logs", "scanner_logs_scan1.zip"));
    }

    @Test
    void requestOverTheDequeueLimitFailsWithoutAClone() throws Exception {
        // With dequeueCount 1 and scm.scanner.dequeue.times=1, the request counts as over the
        // limit: only FAILED is reported, with no CLONING state before it, and repo.git is never
        // created.
        start("[{\"requestOrigin\":\"github-scanner\",\"cloneUrl\":\"" + temp.resolve("repo.git").toUri() + "\",\"dequeueCount\":1,"
                + "\"logContext\":\"scan1\"}]", "scm.scanner.dequeue.times=1");
        assertEquals(1, new MainApp().startSourceControlScan(ctx));
        assertEquals(List.of("FAILED"), states());
    }

    @Test
    void failedCloneIsRetriedWithItsQueueMessage() throws Exception {
        // missing.git does not exist, so the clone fails after CLONING has been reported.
        start("[{\"requestOrigin\":\"github-scanner\",\"cloneUrl\":\"" + temp.resolve("missing.git").toUri() + "\",\"hookName\":\"main\","
                + "\"logContext\":\"scan1\"}]");
        assertEquals(1, new MainApp().startSourceControlScan(ctx));
        assertEquals(List.of("CLONING", "PENDING_RETRY"), states());
        JsonNode queued = backend.getCalls("addQueueMessage").get(0).body();
        assertEquals("scm-scanner-failure", queued.get("queueName").asText());
        // The queued message is itself JSON stored as a string, so it is parsed a second time.
        JsonNode message = mapper.readTree(queued.get("message").asText());
        assertEquals("CLONING", message.at("/status/0/errorType").asText());
        assertTrue(message.get("retryRequired").asBoolean());
    }

    /**
     * Starts the backend stand-in with these queued requests, points the settings at it and does
     * what main does before the start: its logger and the scanner's log file.
     */
    private void start(String requests, String... settings) throws Exception {
        // Calling start twice in one test would fail, since createDirectory rejects an existing
        // backend folder; temp is fresh for each test.
        Path data = Files.createDirectory(temp.resolve("backend"));
        Files.writeString(data.resolve("requests.json"), requests);
        // Port 0 lets the backend pick a free port, which getPort returns for the URL setting.
        backend = new BackendStandIn(0, data);
        List<String> args = new java.util.ArrayList<>(List.of("scm.scanner.wss.url=http://127.0.0.1:" + backend.getPort(),
                "scm.scanner.wss.access.key=key", "scm.scanner.environment.identifier=test", "scm.scanner.log.directory=" + temp));
        args.addAll(List.of(settings));
        ConfigurationMgr.loadConfiguration(args.toArray(new String[0]));
        // PublishResultsMsg is a shared singleton, so status entries and retryRequired left over
        // from an earlier test are reset here.
        PublishResultsMsg.getInstance().getStatus().clear();
        PublishResultsMsg.getInstance().setRetryRequired(true);
        // logger and logFilePath are static fields of MainApp, so they are set with a null target
        // through reflection.
        setMainField("logger", LoggerFactory.getLogger(MainApp.class));
        setMainField("logFilePath", LogScannerUtils.configureScannerLogging(ctx.getContextId()));
    }

    private static void setMainField(String name, Object value) throws Exception {
        Field field = MainApp.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private List<String> states() {
        // Lists the states in the order the scanner sent them to
        // updateSourceControlScanRequestState.
        return backend.getCalls("updateSourceControlScanRequestState").stream().map(call -> call.body().get("state").asText()).collect(Collectors.toList());
    }

    /**
     * Creates a bare repository with the given initial branch, then seeds it through a clone: the
     * file is written with its own path as content, committed and pushed to that branch. Returns
     * the bare repository's file URI, which works as a clone URL.
     */
    private String bareRepository(String name, String branch, String file) throws Exception {
        Path bare = temp.resolve(name);
        Git.init().setBare(true).setInitialBranch(branch).setDirectory(bare.toFile()).call().close();
        Path work = temp.resolve(name + ".work");
        try (Git seed = Git.cloneRepository().setURI(bare.toUri().toString()).setDirectory(work.toFile()).call()) {
            // Parent directories are needed for nested paths such as lib/demo-lib-1.0.jar.
            Files.createDirectories(work.resolve(file).getParent());
            Files.writeString(work.resolve(file), file);
            seed.add().addFilepattern(".").call();
            seed.commit().setMessage(file).setAuthor("test", "test@127.0.0.1").setCommitter("test", "test@127.0.0.1").call();
            seed.push().setRefSpecs(new RefSpec("HEAD:refs/heads/" + branch)).call();
        }
        return bare.toUri().toString();
    }

    /**
     * Reads a zip file straight from the tip of a branch in a bare repository, without a checkout,
     * and returns its entry names sorted in natural order.
     */
    private static List<String> zipEntries(Path bare, String branch, String path) throws Exception {
        try (Repository repository = Git.open(bare.toFile()).getRepository(); RevWalk walk = new RevWalk(repository)) {
            TreeWalk file = TreeWalk.forPath(repository, path, walk.parseCommit(repository.resolve("refs/heads/" + branch)).getTree());
            List<String> names = new java.util.ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(repository.open(file.getObjectId(0)).getBytes()))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    names.add(entry.getName());
                }
            }
            names.sort(null);
            return names;
        }
    }
}
