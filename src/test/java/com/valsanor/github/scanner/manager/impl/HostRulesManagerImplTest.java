package com.valsanor.github.scanner.manager.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.SupportedAgents;
import com.valsanor.github.scanner.model.host.rule.DependencyManagerSettingsFileDTO;
import com.valsanor.github.scanner.model.host.rule.EncryptedDTO;
import com.valsanor.github.scanner.model.host.rule.HostRuleDTO;
import com.valsanor.github.scanner.utils.EnvironmentVariables;
import com.valsanor.github.scanner.utils.SCSLogContext;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;
import com.valsanor.scanner.registry.PrivateRegistriesHandler;
import com.valsanor.scanner.registry.models.HostRule;
import com.valsanor.scanner.registry.models.PMSettings;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import stubs.cloud.CloudStandIn;

class HostRulesManagerImplTest {
    private static PGPPublicKey publicKey;
    private final SCSLogContext ctx = new SCSLogContext();
    private final HostRulesManagerImpl manager = new HostRulesManagerImpl();
    private final SourceControlScanRequest request = SourceControlScanRequest.builder()
            .requestOrigin(SupportedAgents.BOLT_4_OP_GITHUB_SCANNER.value()).owner("acme").repository("api").build();
    private String userHome;
    @TempDir
    Path home;
    @TempDir
    Path repo;

    // A PGP key pair made here; the scanner gets the secret key and its passphrase as settings
    @BeforeAll
    static void makeKeyPair() throws Exception {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 12));
        PGPKeyPair keyPair = new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
        PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
        PGPSecretKey secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, keyPair, "scanner", sha1, null, null,
                new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).build("key-pass".toCharArray()));
        publicKey = keyPair.getPublicKey();
        ByteArrayOutputStream armoredKey = new ByteArrayOutputStream();
        try (ArmoredOutputStream out = new ArmoredOutputStream(armoredKey)) {
            secretKey.encode(out);
        }
        ConfigurationMgr.loadConfiguration(new String[]{"ws.host.rules.private.key=" + armoredKey.toString(StandardCharsets.UTF_8),
                "ws.host.rules.passphrase=key-pass"});
    }

    @BeforeEach
    void pointHomeAtTempFolder() {
        userHome = System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    void hostRuleSecretsAreReleasedOnlyToTheOwnerAndRepositoryTheyName() throws Exception {
        HostRuleDTO scoped = rule("sbt", "https://sbt.example.com", "u", scoped("other-org, ACME", "web,api", "s3cret"));
        scoped.getEncrypted().setSecrets(Map.of("NPM_TOKEN", scoped("acme", "", "t1"), "OTHER", scoped("acme", "web", "t2")));
        HostRuleDTO otherRepo = rule("go", "https://go.example.com", "u", scoped("acme", "web", "not-for-api"));
        HostRuleDTO plain = rule("gradle", "https://maven.example.com", "u", "not a pgp message");
        plain.setPassword("plain-pass");
        request.setHostRules(List.of(scoped, otherRepo, plain));

        List<HostRule> hostRules = manager.readHostRules(ctx, request, repo.toFile());

        assertEquals(List.of("sbt", "gradle"), hostRules.stream().map(HostRule::getHostType).toList());
        assertEquals("s3cret", hostRules.get(0).getPassword());
        assertEquals(Map.of("NPM_TOKEN", "t1"), hostRules.get(0).getSecrets());
        assertEquals("plain-pass", hostRules.get(1).getPassword());
    }

    @Test
    void keyVaultOriginsReadTheHostRulesKeyFromKeyVault() throws Exception {
        // Key Vault holds the key without a passphrase
        String armoredKey = ConfigurationMgr.getString("ws.host.rules.private.key");
        PGPSecretKeyRing keyRing = PGPSecretKeyRing.copyWithNewPassword(new PGPSecretKeyRing(PGPUtil.getDecoderStream(
                new ByteArrayInputStream(armoredKey.getBytes(StandardCharsets.UTF_8))), new BcKeyFingerprintCalculator()),
                new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build("key-pass".toCharArray()), null);
        ByteArrayOutputStream keyVaultKey = new ByteArrayOutputStream();
        try (ArmoredOutputStream out = new ArmoredOutputStream(keyVaultKey)) {
            keyRing.encode(out);
        }
        // the class's settings are kept for the other tests
        try (CloudStandIn cloud = GitConnectorManagerImplTest.startCloud(home.resolve("cloud"), repo, Map.of("HostRules", keyVaultKey.toString(StandardCharsets.UTF_8)),
                "ws.host.rules.private.key=" + armoredKey, "ws.host.rules.passphrase=key-pass")) {
            request.setRequestOrigin(SupportedAgents.BOLT_4_AZURE_REPOS_SCANNER.value());
            request.setHostRules(List.of(rule("sbt", "https://sbt.example.com", "u", scoped("acme", "api", "s3cret"))));

            assertEquals("s3cret", new HostRulesManagerImpl().readHostRules(ctx, request, repo.toFile()).get(0).getPassword());
        }
    }

    @Test
    void dependencyManagerFilesAreDecryptedAndGroupedByType() throws Exception {
        request.setDependencyManagerFiles(List.of(pmFile("npm", ".npmrc", Map.of("NPM_TOKEN", scoped("acme", "api", "t1"))),
                pmFile("npm", "web/.npmrc", Map.of("REGISTRY_PASS", scoped("acme", null, "t2"), "WEB_ONLY", scoped("acme", "web", "t3"))),
                pmFile("maven", "settings.xml", null)));

        Map<String, PMSettings> pmSettings = manager.readDependencyManagerFiles(ctx, request);

        assertEquals(2, pmSettings.get("npm").getPmFiles().size());
        assertEquals(Map.of("NPM_TOKEN", "t1", "REGISTRY_PASS", "t2"), pmSettings.get("npm").getEnvVars());
        assertEquals("settings.xml", pmSettings.get("maven").getPmFiles().get(0).getName());
    }

    @Test
    void persistHostRulesWritesTheRegistryFilesAndRestoreReturnsTheOriginals() throws Exception {
        Path sbtRepositories = Files.createDirectories(home.resolve(".sbt")).resolve("repositories");
        Files.writeString(sbtRepositories, "[repositories]\n  local\n");
        Path buildGradle = Files.createDirectories(repo.resolve("app")).resolve("build.gradle");
        String gradleScript = "allprojects {\n    repositories {\n        mavenCentral()\n    }\n}\n";
        Files.writeString(buildGradle, gradleScript);
        HostRuleDTO sbt = rule("sbt", "https://sbt.example.com/releases/", "sbt-user", scoped("acme", "api", "sbt-pass"));
        HostRuleDTO go = rule("go", "https://go.example.com/acme/mod", null, null);
        go.getEncrypted().setToken(scoped("acme", "api", "go-token"));
        request.setHostRules(List.of(sbt, go, rule("gradle", "https://maven.example.com/releases", "gradle-user",
                scoped("acme", "api", "gradle-pass")), rule("npm", "https://npm.example.com", "u", scoped("acme", "api", "p"))));
        EnvironmentVariables.envUpdate("GONOSUMDB", "corp.example.com/*");
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger(PrivateRegistriesHandler.class)).addAppender(log);
        try {
            PrivateRegistriesHandler handler = manager.persistHostRules(ctx, repo.toFile(), request, new HashMap<>(),
                    manager.readHostRules(ctx, request, repo.toFile()));

            assertEquals(List.of("[repositories]", "  sbt.example.com: https://sbt.example.com/releases/", "  local"),
                    Files.readAllLines(sbtRepositories));
            assertEquals(List.of("host=sbt.example.com", "user=sbt-user", "password=sbt-pass"),
                    Files.readAllLines(home.resolve(".sbt/.credentials")));
            String editedGradle = Files.readString(buildGradle);
            assertTrue(editedGradle.contains("url \"https://maven.example.com/releases\"\ncredentials {\nusername \"gradle-user\"\n"
                    + "password \"gradle-pass\"\n}"), editedGradle);
            assertTrue(editedGradle.contains("buildscript {"), editedGradle);
            assertEquals(gradleScript, Files.readString(Path.of(buildGradle + "_origin")));
            assertEquals(List.of("machine go.example.com login go-token password x-oauth-basic"), Files.readAllLines(home.resolve(".netrc")));
            assertTrue(System.getProperty("SCANNER_CUSTOM_PROP_GOPROXY").startsWith("https://:go-token@go.example.com/acme/mod|"));
            assertEquals("go.example.com/acme/*,corp.example.com/*", System.getProperty("SCANNER_CUSTOM_PROP_GONOSUMDB"));
            assertTrue(log.list.stream().anyMatch(e -> e.getFormattedMessage().contains("host type npm")));

            handler.restorePrivateRegistriesFiles(ctx);

            assertEquals(List.of("[repositories]", "  local"), Files.readAllLines(sbtRepositories));
            assertEquals(gradleScript, Files.readString(buildGradle));
            assertArrayEquals(new String[]{"repositories"}, home.resolve(".sbt").toFile().list());
            assertArrayEquals(new String[]{"build.gradle"}, repo.resolve("app").toFile().list());
            assertFalse(new File(home.toFile(), ".netrc").exists());
        } finally {
            EnvironmentVariables.deleteEnvVars(List.of("GONOSUMDB"), LoggerFactory.getLogger(getClass()));
            System.clearProperty("SCANNER_CUSTOM_PROP_GOPROXY");
            System.clearProperty("SCANNER_CUSTOM_PROP_GONOSUMDB");
        }
    }

    @Test
    void gradleLinesWhoseVariablesAreSetInExtStayInTheEditedBuildFile() throws Exception {
        Path buildGradle = Files.createDirectories(repo.resolve("app")).resolve("build.gradle");
        String repositoryLine = "maven { url \"https://${repoHost}/${repoPath}\" }";
        Files.writeString(buildGradle, "dependencies {\n    implementation 'org.context.util:lib:1.0'\n}\n"
                + "ext {\n    // the private repository\n    repoPath = 'releases'\n}\n"
                + "project.ext.repoHost = 'maven.example.com'\nrepositories {\n    " + repositoryLine + "\n}\n");
        request.setHostRules(List.of(rule("gradle", "https://maven.example.com/releases", "gradle-user", scoped("acme", "api", "gradle-pass"))));

        manager.persistHostRules(ctx, repo.toFile(), request, new HashMap<>(), manager.readHostRules(ctx, request, repo.toFile()));

        assertTrue(Files.readString(buildGradle).contains(repositoryLine), Files.readString(buildGradle));
    }

    private static HostRuleDTO rule(String hostType, String matchHost, String userName, String encryptedPassword) {
        HostRuleDTO hostRule = new HostRuleDTO();
        hostRule.setHostType(hostType);
        hostRule.setMatchHost(matchHost);
        hostRule.setUserName(userName);
        hostRule.setEncrypted(new EncryptedDTO());
        hostRule.getEncrypted().setPassword(encryptedPassword);
        return hostRule;
    }

    private static DependencyManagerSettingsFileDTO pmFile(String type, String name, Map<String, String> envVars) {
        DependencyManagerSettingsFileDTO file = new DependencyManagerSettingsFileDTO();
        file.setType(type);
        file.setName(name);
        file.setEnvVars(envVars);
        return file;
    }

    // A ScopedSecret as the backend sends it: JSON, PGP-encrypted for the scanner's key and armored
    private static String scoped(String owners, String repositories, String value) throws Exception {
        String json = repositories == null ? String.format("{\"o\":\"%s\",\"v\":\"%s\"}", owners, value)
                : String.format("{\"o\":\"%s\",\"r\":\"%s\",\"v\":\"%s\"}", owners, repositories, value);
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
                new BcPGPDataEncryptorBuilder(PGPEncryptedData.AES_256).setWithIntegrityPacket(true));
        generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(publicKey));
        ByteArrayOutputStream armored = new ByteArrayOutputStream();
        try (ArmoredOutputStream out = new ArmoredOutputStream(armored); OutputStream encrypted = generator.open(out, new byte[4096]);
             OutputStream literal = new PGPLiteralDataGenerator().open(encrypted, PGPLiteralData.UTF8, "", data.length, new Date())) {
            literal.write(data);
        }
        return armored.toString(StandardCharsets.UTF_8);
    }
}
