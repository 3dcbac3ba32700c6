/*
 * Turns a package scan request into a local folder to scan. getFilesToScan empties and recreates
 * the ws-scm folder, downloads the object through AmazonS3ConnectorImpl, runs decrypt when the
 * request is encrypted, then unpack, which uses decompressed to strip any compression, and finally
 * deletes the downloaded file. Every failure is caught, logged and recorded on the shared
 * PublishResultsMsg, and the caller gets null.
 */
package com.valsanor.github.scanner.connector.amzonS3Connector.amzonS3ConnectorImpl;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.AmazonS3Connector;
import com.valsanor.github.scanner.manager.ConnectorManager;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.queue.PublishResultsMsg;
import com.valsanor.github.scanner.model.queue.ScmPhase;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.TimeUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;
import com.valsanor.scanner.registry.utils.Constants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.AgentProjectInfo;

/**
 * Gets the package of an Azure DevOps scan request from S3: downloads bucketName/folderName/filename,
 * decrypts it when the request says it is encrypted (AES-CBC under the SHA-256 digest of the
 * request's passphrase, with its Base64 IV) and unpacks it (zip, tar, optionally compressed).
 */
public class AmazonPackageConnector {
    private static final Logger logger = LoggerFactory.getLogger(AmazonPackageConnector.class);
    /**
     * The same ws-scm folder GitConnectorImpl clones into.
     */
    private static final File PACKAGE_DIRECTORY = new File(new File(Constants.TEMP_DIR), "ws-scm");
    private static final String SLASH = "/";

    private final AmazonS3Connector amazonS3Connector = new AmazonS3ConnectorImpl();

    /**
     * Returns the folder the package was unpacked into, or null when it could not be had; the failure
     * is then recorded for the queued failure message.
     */
    public File getFilesToScan(LogContext logContext, SourceControlScanRequest scanRequest, AgentProjectInfo projectInfo) {
        long startTime = System.currentTimeMillis();
        try {
            // Everything already in ws-scm is deleted first, clones included, so earlier contents
            // are gone before the download.
            if (PACKAGE_DIRECTORY.exists()) {
                FileUtils.forceDelete(PACKAGE_DIRECTORY);
            }
            FileUtils.forceMkdir(PACKAGE_DIRECTORY);
            // Example: folder org1 and filename pkg.zip give the key org1/pkg.zip; an empty folder
            // name leaves just pkg.zip.
            String key = StringUtils.isEmpty(scanRequest.getFolderName()) ? scanRequest.getFilename() : scanRequest.getFolderName() + SLASH + scanRequest.getFilename();
            File packageFile = amazonS3Connector.getFileFromS3Bucket(logContext, scanRequest.getBucketName(), key, PACKAGE_DIRECTORY);
            if (packageFile == null) {
                // A missing object becomes an exception, so it is recorded like any other failure
                // below.
                throw new FileNotFoundException("Package " + key + " not found in bucket " + scanRequest.getBucketName());
            }
            if (scanRequest.isEncrypted()) {
                // The encrypted download is replaced by its decrypted copy, which is then the file
                // unpacked and deleted.
                packageFile = decrypt(packageFile, scanRequest.getEncryptedPassphrase(), scanRequest.getEncryptedIv());
            }
            // Named by the file's base name, e.g. pkg.tar.gz gives pkg.tar, since only the last
            // extension is stripped.
            File directory = new File(PACKAGE_DIRECTORY, FilenameUtils.getBaseName(scanRequest.getFilename()));
            unpack(logContext, packageFile, directory);
            // Only the downloaded or decrypted file is deleted; the unpacked folder stays for the
            // scan.
            Files.delete(packageFile.toPath());
            return directory;
        } catch (Exception e) {
            logger.error(LogScannerUtils.getExceptionErrorMessage(logContext, e, "Failed to get package from S3"));
            // queued as a failed clone is (GitConnectorManagerImpl)
            PublishResultsMsg.getInstance().addPhaseStatus(e.getMessage(), TimeUtils.getTimeDescription(startTime, System.currentTimeMillis()), 1, ScmPhase.CLONING);
            return null;
        }
    }

    public int getMaxDequeueTimes(LogContext logContext) {
        // Read from scm.scanner.dequeue.times, with ConnectorManager.MAX_MESSAGE_DEQUEUE_TIMES as
        // the default.
        return ConfigurationMgr.getInt("scm.scanner.dequeue.times", ConnectorManager.MAX_MESSAGE_DEQUEUE_TIMES, true, logContext, "maximum dequeue time");
    }

    private static File decrypt(File encryptedFile, String passphrase, String iv) throws Exception {
        // SHA-256 yields 32 bytes, so the key is always AES-256 whatever the passphrase length; a
        // null passphrase throws.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The Base64-decoded IV must be 16 bytes, the AES block size, or init throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Base64.getDecoder().decode(iv)));
        File decryptedFile = new File(encryptedFile.getParentFile(), encryptedFile.getName() + ".decrypted");
        // Decrypts while copying; Files.copy without REPLACE_EXISTING fails on an existing target,
        // which the freshly emptied folder does not hold.
        try (InputStream in = new CipherInputStream(Files.newInputStream(encryptedFile.toPath()), cipher)) {
            Files.copy(in, decryptedFile.toPath());
        }
        Files.delete(encryptedFile.toPath());
        return decryptedFile;
    }

    private static void unpack(LogContext logContext, File packageFile, File directory) throws Exception {
        // The trailing separator keeps a sibling such as pkgx from passing as inside pkg.
        String directoryPath = directory.getCanonicalPath() + File.separator;
        // The archive format is detected from the stream's first bytes, which needs mark support;
        // both streams decompressed can return provide it.
        try (InputStream in = decompressed(new BufferedInputStream(Files.newInputStream(packageFile.toPath())));
             ArchiveInputStream<? extends ArchiveEntry> archive = new ArchiveStreamFactory().createArchiveInputStream(in)) {
            ArchiveEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                // Example: directory /t/ws-scm/pkg and entry ../pkgx/a resolve to
                // /t/ws-scm/pkgx/a, which does not start with /t/ws-scm/pkg/ and is skipped.
                File target = new File(directory, entry.getName());
                // entry names like "../x" would land outside the folder
                if (!target.getCanonicalPath().startsWith(directoryPath)) {
                    logger.warn(LogScannerUtils.formatLogMessage(logContext, "Skipping package entry outside of directory {}"), entry.getName());
                } else if (entry.isDirectory()) {
                    FileUtils.forceMkdir(target);
                } else {
                    FileUtils.forceMkdirParent(target);
                    // Copies only the current entry's bytes, since the archive stream ends each
                    // read at the entry's end.
                    Files.copy(archive, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static InputStream decompressed(InputStream in) {
        try {
            // Buffered again so the archive detection in unpack can mark and reset the
            // decompressed stream.
            return new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(in));
        } catch (CompressorException e) {
            // not compressed: the archive itself
            return in;
        }
    }
}
