/*
 * Tests AmazonConnectorManagerImpl on an Azure DevOps request. A zipped source folder is encrypted
 * and uploaded to an S3StandIn through AmazonS3ConnectorImpl, then fetched, decrypted and unpacked
 * by getFilesToScan. The test also reads the dequeue limit from configuration, and checks that a
 * missing package yields null and a CLONING failure in the shared PublishResultsMsg.
 */
package com.valsanor.github.scanner.manager.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valsanor.github.scanner.connector.amzonS3Connector.amzonS3ConnectorImpl.AmazonS3ConnectorImpl;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.SupportedAgents;
import com.valsanor.github.scanner.model.queue.PublishResultsMsg;
import com.valsanor.github.scanner.model.queue.ScmPhase;
import com.valsanor.github.scanner.utils.SCSLogContext;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;
import com.valsanor.scanner.registry.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import stubs.s3.S3StandIn;

class AmazonConnectorManagerImplTest {
    private final SCSLogContext ctx = new SCSLogContext();

    @Test
    void azureDevOpsPackageComesFromS3DecryptedAndUnpacked(@TempDir Path temp) throws Exception {
        // Port 0 picks a free port; the S3StandIn is closed by the try-with-resources, and its
        // access key matches aws.s3.access.key below.
        try (S3StandIn s3 = new S3StandIn(0, temp.resolve("s3"), "access")) {
            // the SDK's own settings: endpoint of us-east-1 and the stand-in's self-signed certificate
            s3.writeRegionsFile(temp.resolve("regions.xml"));
            System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", temp.resolve("regions.xml").toString());
            System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
            // scm.scanner.dequeue.times=5 is the value getMaxDequeueTimes must return below.
            ConfigurationMgr.loadConfiguration(new String[]{"aws.s3.access.key=access", "aws.s3.access.secret=secret", "scm.scanner.dequeue.times=5"});

            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("src/App.java"));
                out.write("class App {}".getBytes(StandardCharsets.UTF_8));
            }
            // A fresh random 16-byte IV, the AES block size, sent with the request in Base64.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key is the SHA-256 digest of the passphrase, 32 bytes and so AES-256, used with
            // CBC and PKCS5 padding; getFilesToScan must derive the same key from
            // encryptedPassphrase to read the package.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("pass".getBytes(StandardCharsets.UTF_8)), "AES"),
                    new IvParameterSpec(iv));
            Path upload = Files.write(Files.createDirectory(temp.resolve("upload")).resolve("build-17.zip"), cipher.doFinal(zip.toByteArray()));
            // Stored in bucket packages under folder org-1 as build-17.zip, the names the request
            // below refers to.
            new AmazonS3ConnectorImpl().uploadToS3Bucket(ctx, "packages", "org-1", upload.toFile(), false, true);

            SourceControlScanRequest request = SourceControlScanRequest.builder().requestOrigin(SupportedAgents.BOLT_4_AZURE_DEVOPS_SCANNER.value())
                    .bucketName("packages").folderName("org-1").filename("build-17.zip")
                    .encrypted(true).encryptedPassphrase("pass").encryptedIv(Base64.getEncoder().encodeToString(iv)).build();
            AmazonConnectorManagerImpl manager = new AmazonConnectorManagerImpl(null);
            // Returns the folder the package was unpacked into, so src/App.java inside it holds
            // the original text.
            File folder = manager.getFilesToScan(ctx, request, new AgentProjectInfo());
            assertEquals("class App {}", Files.readString(folder.toPath().resolve("src/App.java")));
            assertEquals(5, manager.getMaxDequeueTimes(ctx));

            // a missing package is a failed clone of the queued failure message
            PublishResultsMsg.getInstance().getStatus().clear();
            assertNull(manager.getFilesToScan(ctx, request.toBuilder().filename("build-18.zip").build(), new AgentProjectInfo()));
            assertEquals(ScmPhase.CLONING, PublishResultsMsg.getInstance().getStatus().get(0).getErrorType());
        } finally {
            // Removes the ws-scm folder under Constants.TEMP_DIR even when an assertion fails, so
            // later tests find no left-over files.
            FileUtils.deleteDirectory(new File(Constants.TEMP_DIR, "ws-scm"));
        }
    }
}
