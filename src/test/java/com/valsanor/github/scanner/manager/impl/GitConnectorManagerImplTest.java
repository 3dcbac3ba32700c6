package com.valsanor.github.scanner.manager.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valsanor.github.scanner.connector.PushMethod;
import com.valsanor.github.scanner.connector.ws.service.impl.WsConnectorImpl;
import com.valsanor.github.scanner.model.DownloadLinkAndFileName;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.SupportedAgents;
import com.valsanor.github.scanner.model.queue.PublishResultsMsg;
import com.valsanor.github.scanner.model.queue.ScmPhase;
import com.valsanor.github.scanner.utils.SCSLogContext;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;
import com.valsanor.scanner.registry.utils.Constants;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import stubs.backend.BackendStandIn;
import stubs.cloud.CloudStandIn;
import stubs.github.CloneServiceStandIn;
import stubs.github.GitHubApiStandIn;

class GitConnectorManagerImplTest {
    private final SCSLogContext ctx = new SCSLogContext();
    private final PublishResultsMsg results = PublishResultsMsg.getInstance();
    private final GitConnectorManagerImpl manager = new GitConnectorManagerImpl(null);
    @TempDir
    private Path temp;
    // the GitHub API stand-in's repository acme/repo, also cloned over file://
    private Path origin;
    private String firstCommit;
    private String pullRequestCommit;

    @BeforeEach
    void createOrigin() throws Exception {
        ConfigurationMgr.loadConfiguration(new String[0]);
        results.setRetryRequired(true);
        results.getStatus().clear();
        origin = bareRepository("github/acme/repo.git", "main", "a.txt");
        Path work = temp.resolve("work");
        git(temp, "clone", "-q", origin.toUri().toString(), work.toString());
        firstCommit = git(work, "rev-parse", "HEAD");
        commit(work, "b.txt");
        git(work, "push", "-q", "origin", "main");
        git(work, "checkout", "-q", "-b", "feature");
        commit(work, "c.txt");
        git(work, "push", "-q", "origin", "feature");
        git(work, "checkout", "-q", "-b", "contribution", "main");
        pullRequestCommit = commit(work, "d.txt");
        git(work, "push", "-q", "origin", "HEAD:refs/pull/7/head");
    }

    @AfterEach
    void deleteClones() throws Exception {
        FileUtils.deleteDirectory(new File(Constants.TEMP_DIR, "ws-scm"));
    }

    @Test
    void clonesABranchACommitAndAPullRequest() throws Exception {
        File branch = manager.getFilesToScan(ctx, request("feature").build(), new AgentProjectInfo());
        assertTrue(new File(branch, "c.txt").exists());

        File commit = manager.getFilesToScan(ctx, request("main").commitId(firstCommit).build(), new AgentProjectInfo());
        assertEquals(firstCommit, git(commit.toPath(), "rev-parse", "HEAD"));
        assertFalse(new File(commit, "b.txt").exists());

        File pullRequest = manager.getFilesToScan(ctx, request("main").prId("7").build(), new AgentProjectInfo());
        assertEquals(pullRequestCommit, git(pullRequest.toPath(), "rev-parse", "HEAD"));
    }

    @Test
    void failedClonesTellWhetherARetryMayHelp() {
        assertNull(manager.getFilesToScan(ctx, request("no-such-branch").build(), new AgentProjectInfo()));
        assertFalse(results.isRetryRequired());
        assertEquals(ScmPhase.CLONING, results.getStatus().get(0).getErrorType());

        results.setRetryRequired(true);
        assertNull(manager.getFilesToScan(ctx, request("").build(), new AgentProjectInfo()));
        assertFalse(results.isRetryRequired());

        assertNull(manager.getFilesToScan(ctx, request("main").cloneUrl(temp.resolve("gone.git").toUri().toString()).build(), new AgentProjectInfo()));
        assertTrue(results.isRetryRequired());
    }

    @Test
    void globalCustomizationRepoIsClonedBesideTheScannedOne() throws Exception {
        String customizationUrl = bareRepository("customization.git", "global", "global-config.json").toUri().toString();
        SourceControlScanRequest scanRequest = request("main").prId("7")
                .customizationRepoUrl(customizationUrl).customizationRepoBranchName("global").build();
        File scanned = manager.getFilesToScan(ctx, scanRequest, new AgentProjectInfo());
        // the copy ScanRunner.cloneGlobalCustomizationRepo clones, with a package request's download links
        SourceControlScanRequest customizationRequest = scanRequest.toBuilder().downloadLinks(List.of(new DownloadLinkAndFileName()))
                .cloneUrl(scanRequest.getCustomizationRepoUrl())
                .hookName(scanRequest.getCustomizationRepoBranchName()).scmInstallationId(scanRequest.getCustomizationRepoInstallationId())
                .commitId(null).prId(null).build();
        File customization = manager.getFilesToScan(ctx, customizationRequest, new AgentProjectInfo());
        assertTrue(new File(customization, "global-config.json").exists());
        assertEquals(pullRequestCommit, git(scanned.toPath(), "rev-parse", "HEAD"));
    }

    @Test
    void persistedCloneComesFromTheCloneService() throws Exception {
        try (CloneServiceStandIn cloneService = new CloneServiceStandIn(0, temp.resolve("mirrors"))) {
            ConfigurationMgr.loadConfiguration(new String[]{"scm.scanner.clone.service.url=" + cloneService.getUrl()});
            File clone = manager.getFilesToScan(ctx, request("main").prId("7").useGHCPersistedClone(true).domainId("3").build(), new AgentProjectInfo());
            assertEquals(pullRequestCommit, git(clone.toPath(), "rev-parse", "HEAD"));
            assertTrue(git(clone.toPath(), "remote", "get-url", "origin").contains("mirrors"));
        }
    }

    @Test
    void packageRequestDownloadsItsLinks() throws Exception {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", temp.toString());
        try {
            Path file = Files.writeString(temp.resolve("lib.tgz"), "package");
            DownloadLinkAndFileName link = new DownloadLinkAndFileName();
            link.setDownloadLink(file.toUri().toString());
            link.setFileName("lib-1.0.tgz");
            File folder = manager.getFilesToScan(ctx, request("main").domainName("acme").downloadLinks(List.of(link)).build(), new AgentProjectInfo());
            assertEquals("package", Files.readString(folder.toPath().resolve("lib-1.0.tgz")));
            assertTrue(Files.readString(temp.resolve(".npmrc")).startsWith("@acme:registry="));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void packageRequestWithAFailedDownloadGivesNoFolder() throws Exception {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", temp.toString());
        try {
            DownloadLinkAndFileName link = new DownloadLinkAndFileName();
            link.setDownloadLink(temp.resolve("missing.tgz").toUri().toString());
            link.setFileName("lib-1.0.tgz");
            assertNull(manager.getFilesToScan(ctx, request("main").domainName("acme").downloadLinks(List.of(link)).build(), new AgentProjectInfo()));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void packageRequestKeepsTheHomeNpmSettings() throws Exception {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", temp.toString());
        try {
            Files.writeString(temp.resolve(".npmrc"), "registry=https://registry.example.com/\n");
            DownloadLinkAndFileName link = new DownloadLinkAndFileName();
            link.setDownloadLink(Files.writeString(temp.resolve("lib.tgz"), "package").toUri().toString());
            link.setFileName("lib-1.0.tgz");
            manager.getFilesToScan(ctx, request("main").domainName("acme").downloadLinks(List.of(link)).build(), new AgentProjectInfo());
            String npmrc = Files.readString(temp.resolve(".npmrc"));
            assertTrue(npmrc.startsWith("registry=https://registry.example.com/\n"), npmrc);
            assertTrue(npmrc.contains("\n@acme:registry=https://npm.registry.github.com/\n"), npmrc);
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @ParameterizedTest
    @EnumSource(value = PushMethod.class, names = {"GIT_SHELL", "JGIT"})
    void pushLandsACommitOnANewBranch(PushMethod pushMethod) throws Exception {
        SourceControlScanRequest request = request("main").build();
        File clone = cloneWithCommitter(request);
        Path report = Files.writeString(clone.toPath().resolve("IaC_scan_output.json"), "{\"results\":[]}");
        assertTrue(manager.pushFileToBranch(ctx, request, clone.getPath(), true, "ws-iac-scan-results/main", report.toString(), "Added IaC scan results file", pushMethod));
        assertEquals("{\"results\":[]}", git(origin, "show", "ws-iac-scan-results/main:IaC_scan_output.json"));
    }

    @Test
    void gitShellPushesALargeFileThroughLfs() throws Exception {
        assumeTrue(new ProcessBuilder("git", "lfs", "version").start().waitFor() == 0, "git-lfs is not installed");
        SourceControlScanRequest request = request("main").build();
        File clone = cloneWithCommitter(request);
        Path logs = clone.toPath().resolve("scanner_logs_scan1.zip");
        try (RandomAccessFile file = new RandomAccessFile(logs.toFile(), "rw")) {
            file.setLength((GitConnectorManagerImpl.GIT_FILE_SIZE_MB_UPLOAD_LIMIT + 1) * 1024L * 1024L);
        }
        assertTrue(manager.pushFileToBranch(ctx, request, clone.getPath(), false, "main", logs.toString(), "Added log files", PushMethod.GIT_SHELL));
        assertTrue(git(origin, "show", "main:scanner_logs_scan1.zip").startsWith("version https://git-lfs.github.com/spec/v1"));
        assertEquals("scanner_logs_scan1.zip filter=lfs diff=lfs merge=lfs -text", git(origin, "show", "main:.gitattributes"));
    }

    @Test
    void onPremisesGitHubPushesThroughTheApiWithAnInstallationToken() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair app = generator.generateKeyPair();
        StringWriter privateKeyPem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(privateKeyPem)) {
            writer.writeObject(app.getPrivate());
        }
        try (GitHubApiStandIn gitHub = new GitHubApiStandIn(0, temp.resolve("github"))) {
            gitHub.addApp("1001", (RSAPublicKey) app.getPublic());
            Path data = Files.createDirectory(temp.resolve("backend"));
            ObjectMapper mapper = new ObjectMapper();
            Files.writeString(data.resolve("agent-configurations.json"), mapper.createObjectNode().set("org-1", mapper.createObjectNode()
                    .put("privateKey", privateKeyPem.toString()).put("applicationId", "1001").put("scmApiUrl", gitHub.getUrl())).toString());
            BackendStandIn backend = new BackendStandIn(0, data);
            try {
                WsConnectorImpl ws = new WsConnectorImpl();
                ws.init("http://127.0.0.1:" + backend.getPort(), "key", "env");
                GitConnectorManagerImpl opManager = new GitConnectorManagerImpl(ws);
                SourceControlScanRequest request = request("main").requestOrigin(SupportedAgents.BOLT_4_OP_GITHUB_SCANNER.value())
                        .setupOrgToken("org-1").scmInstallationId("42").owner("acme").repository("repo").commitId(firstCommit).build();
                Path report = Files.writeString(temp.resolve("IaC_scan_output.json"), "[]");
                String branch = "ws-iac-scan-results/main/" + firstCommit;
                assertTrue(opManager.pushFileToBranch(ctx, request, temp.toString(), true, branch, report.toString(), "Added IaC scan results file", PushMethod.API));
                assertEquals("42", gitHub.getInstallation(System.getProperty("GITHUB_COM_TOKEN")));
                assertEquals("[]", git(origin, "show", branch + ":IaC_scan_output.json"));
                assertEquals(firstCommit, git(origin, "rev-parse", branch + "^"));
            } finally {
                backend.stop();
            }
        }
    }

    @Test
    void gitHubAppClonesWithAnInstallationTokenForTheKeyFromKeyVault() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair app = generator.generateKeyPair();
        String privateKeyPem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(app.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
        Path data = Files.createDirectory(temp.resolve("backend"));
        Files.writeString(data.resolve("entity-attributes.json"), "{\"domain\": {\"3\": {\"ghInstallationId\": \"42\"}}}");
        BackendStandIn backend = new BackendStandIn(0, data);
        try (GitHubApiStandIn gitHub = new GitHubApiStandIn(0, temp.resolve("github"));
             CloudStandIn cloud = startCloud(temp.resolve("cloud"), temp.resolve("github"), Map.of("gh-app-key", privateKeyPem), "github.api.url=" + gitHub.getUrl())) {
            gitHub.addApp("1001", (RSAPublicKey) app.getPublic());
            WsConnectorImpl ws = new WsConnectorImpl();
            ws.init("http://127.0.0.1:" + backend.getPort(), "key", "env");
            File clone = new GitConnectorManagerImpl(ws).getFilesToScan(ctx, request("main").requestOrigin(SupportedAgents.BOLT_4_GITHUB_SCANNER.value())
                    .cloneUrl(gitHub.getUrl() + "/acme/repo.git").domainId("3").scmApplicationId("1001").secretName("gh-app-key").build(), new AgentProjectInfo());
            assertTrue(new File(clone, "b.txt").exists());
            assertEquals("42", gitHub.getInstallation(System.getProperty("GITHUB_COM_TOKEN")));
        } finally {
            backend.stop();
        }
    }

    @Test
    void azureReposClonesWithThePersonalAccessTokenFromKeyVault() throws Exception {
        try (CloudStandIn cloud = startCloud(temp.resolve("cloud"), temp.resolve("github"), Map.of("azure-pat", "pat-1"))) {
            File clone = new GitConnectorManagerImpl(null).getFilesToScan(ctx, request("main").requestOrigin(SupportedAgents.BOLT_4_AZURE_REPOS_SCANNER.value())
                    .cloneUrl(cloud.getUrl() + "/acme/repo.git").userName("scanner").secretName("azure-pat").build(), new AgentProjectInfo());
            assertTrue(new File(clone, "b.txt").exists());
        }
    }

    @Test
    void bitbucketClonesWithAnAccessTokenForAJwtSignedWithTheSharedSecretFromKeyVault() throws Exception {
        try (CloudStandIn cloud = startCloud(temp.resolve("cloud"), temp.resolve("github"), Map.of("bb-secret", "bb-shared"))) {
            File clone = new GitConnectorManagerImpl(null).getFilesToScan(ctx, request("main").requestOrigin(SupportedAgents.BOLT_4_BITBUCKET_SCANNER.value())
                    .cloneUrl(cloud.getUrl().replace("//", "//scanner@") + "/acme/repo.git").scmApplicationId("bb-app").scmInstallationId("client-1")
                    .secretName("bb-secret").build(), new AgentProjectInfo());
            assertTrue(new File(clone, "b.txt").exists());
        }
    }

    private SourceControlScanRequest.SourceControlScanRequestBuilder request(String branch) {
        return SourceControlScanRequest.builder().requestOrigin(SupportedAgents.GITHUB_SCANNER.value())
                .cloneUrl(origin.toUri().toString()).hookName(branch).logContext("scan1");
    }

    private File cloneWithCommitter(SourceControlScanRequest request) throws Exception {
        File clone = manager.getFilesToScan(ctx, request, new AgentProjectInfo());
        git(clone.toPath(), "config", "user.name", "test");
        git(clone.toPath(), "config", "user.email", "test@127.0.0.1");
        return clone;
    }

    /**
     * Starts the Key Vault, Bitbucket and git stand-in (serving root's repositories; Key Vault client
     * app-id/app-secret, personal access token pat-1, Bitbucket installation client-1 of app bb-app with
     * the shared secret bb-shared) and points the scanner, the identity SDK (tenant adfs: no instance
     * discovery) and git at it; closing it drops the JVM-wide settings.
     */
    static CloudStandIn startCloud(Path data, Path root, Map<String, String> secrets, String... settings) throws Exception {
        Files.createDirectories(data.resolve("secrets"));
        for (Map.Entry<String, String> secret : secrets.entrySet()) {
            Files.writeString(data.resolve("secrets").resolve(secret.getKey()), secret.getValue());
        }
        Files.writeString(data.resolve("settings.json"), "{\"clientId\": \"app-id\", \"clientSecret\": \"app-secret\", \"personalAccessTokens\": [\"pat-1\"],"
                + " \"bitbucketInstallations\": {\"client-1\": {\"key\": \"bb-app\", \"sharedSecret\": \"bb-shared\"}}}");
        SSLSocketFactory jvmSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        CloudStandIn cloud = new CloudStandIn(0, root, data) {
            @Override
            public void close() {
                super.close();
                List.of("AZURE_AUTHORITY_HOST", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword").forEach(System::clearProperty);
                HttpsURLConnection.setDefaultSSLSocketFactory(jvmSocketFactory);
            }
        };
        System.setProperty("AZURE_AUTHORITY_HOST", cloud.getUrl());
        System.setProperty("javax.net.ssl.trustStore", data.resolve("trust-store.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // HttpsURLConnection (the Bitbucket token call) keeps the trust store it read at its first use in the JVM
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        // git (started with this process's environment as the OS gave it) reads its CA file from the path surefire sets
        Files.copy(data.resolve("ca.pem"), Path.of(System.getenv("GIT_SSL_CAINFO")), StandardCopyOption.REPLACE_EXISTING);
        List<String> arguments = new ArrayList<>(List.of(settings));
        arguments.addAll(List.of("github.scanner.key.vault.url=" + cloud.getUrl(), "github.scanner.key.vault.tenant.id=adfs",
                "github.scanner.key.vault.application.id=app-id", "github.scanner.key.vault.application.password=app-secret",
                "bitbucket.access.token.url=" + cloud.getUrl() + "/site/oauth2/access_token"));
        ConfigurationMgr.loadConfiguration(arguments.toArray(new String[0]));
        return cloud;
    }

    private Path bareRepository(String name, String branch, String fileName) throws Exception {
        Path repository = temp.resolve(name);
        Files.createDirectories(repository);
        git(repository, "init", "-q", "--bare", "-b", branch);
        Path work = Files.createTempDirectory(temp, "seed");
        git(work, "init", "-q", "-b", branch);
        commit(work, fileName);
        git(work, "push", "-q", repository.toUri().toString(), branch);
        return repository;
    }

    private static String commit(Path work, String fileName) throws Exception {
        Files.writeString(work.resolve(fileName), fileName);
        git(work, "add", fileName);
        git(work, "-c", "user.name=test", "-c", "user.email=test@127.0.0.1", "commit", "-q", "-m", fileName);
        return git(work, "rev-parse", "HEAD");
    }

    private static String git(Path directory, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
