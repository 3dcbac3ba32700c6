/*
 * Moves files between local disk and Amazon S3, building a new client on each download or upload
 * from configured static credentials and the fixed US-East-1 region. A download checks that the
 * key exists, then streams the object into the given directory under the key's last path segment.
 * An upload first writes an empty "folder/" marker object, then puts the file under folder/name
 * unless it already exists and overriding is off, optionally with a public-read ACL, and returns
 * the object's URL path. Deletion uses a client the caller passes in and logs failures instead of
 * throwing.
 */
package com.valsanor.github.scanner.connector.amzonS3Connector.amzonS3ConnectorImpl;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.AmazonS3Connector;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmazonS3ConnectorImpl implements AmazonS3Connector {

    private static final Logger logger = LoggerFactory.getLogger(AmazonS3ConnectorImpl.class);
    private static final String SLASH = "/";

    @Override
    public File getFileFromS3Bucket(LogContext logContext, String bucketName, String fileName, File directory){
        logger.info(LogScannerUtils.formatLogMessage(logContext, "Trying to get {} from S3 storage"), fileName);
        AmazonS3 amazonS3 = getAmazonS3ClientBuilder(logContext);
        // A missing key returns null, and so does an IOException while copying, so callers cannot
        // tell the two cases apart.
        if (amazonS3.doesObjectExist(bucketName, fileName)) {
            try (InputStream in = amazonS3.getObject(bucketName, fileName).getObjectContent()) {
                // Only the last segment names the local file, e.g. "reports/daily/a.csv" becomes
                // "a.csv" inside directory.
                String fileNameWithoutPath = getFileName(fileName);
                File s3File = new File(directory, fileNameWithoutPath);
                // REPLACE_EXISTING overwrites any local file of the same name instead of failing.
                Files.copy(in, s3File.toPath(), StandardCopyOption.REPLACE_EXISTING);
                in.close();
                return s3File;
            } catch (IOException e) {
                return null;
            }
        } else {
        return null;
        }
    }


    @Override
    public AmazonS3 getAmazonS3ClientBuilder(LogContext logContext) {
        // If building throws, the error is logged and null is returned instead of a client.
        AmazonS3 build = null;
        BasicAWSCredentials awsCreds = getAwsCredentials();
        try {
            build = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                    .withRegion(Regions.US_EAST_1)
                    .build();
        } catch (Throwable e) {
            logger.error(LogScannerUtils.formatLogMessage(logContext,e.getMessage()));
        }
        return build;
    }

    @Override
    public BasicAWSCredentials getAwsCredentials() {
        // Both values come from the "aws.s3.access.key" and "aws.s3.access.secret" configuration
        // entries.
        return new BasicAWSCredentials(ConfigurationMgr.getString("aws.s3.access.key"), ConfigurationMgr.getString("aws.s3.access.secret"));
    }

    @Override
    public String uploadToS3Bucket(LogContext logContext, String bucketName, String folderName, File file, boolean isPublic, boolean toOverride) {
        logger.info(LogScannerUtils.formatLogMessage(logContext,"Starting upload {} to S3 storage"), file.getName());
        AmazonS3 amazonS3ClientBuilder = getAmazonS3ClientBuilder(logContext);
        createFolderIfDoesNotExist(bucketName, folderName, amazonS3ClientBuilder);
        // With toOverride false, a failed existence check counts as "absent", so the put still
        // goes ahead.
        if (toOverride || !objectExistsSafely(logContext,amazonS3ClientBuilder, bucketName, folderName + SLASH + file.getName())) {
            PutObjectRequest por = new PutObjectRequest(bucketName, folderName + SLASH + file.getName(), file);
            if (isPublic) {
                // PublicRead lets anyone read the object without credentials.
                por.setCannedAcl(CannedAccessControlList.PublicRead);
            }
            amazonS3ClientBuilder.putObject(por);
        }
        logger.info(LogScannerUtils.formatLogMessage(logContext,"finish upload {} to S3 storage"), file.getName());
        // Only the path part of the URL is returned, without scheme or host, and it is returned
        // even when the put was skipped because the object already existed.
        return amazonS3ClientBuilder.getUrl(bucketName, folderName + SLASH + file.getName()).getPath();
    }

    @Override
    public void deleteS3Object(LogContext logContext, AmazonS3 s3Client, String bucketName, String filename) {
        try{
            // s3Client comes from the caller, e.g. one obtained from getAmazonS3ClientBuilder.
            s3Client.deleteObject(new DeleteObjectRequest(bucketName,filename));
        }catch (Throwable e){
            logger.error(LogScannerUtils.formatLogMessage(logContext,"Could not delete {} from s3 bucket"),filename);
        }
    }

    /**
     * Only AmazonS3Exception is caught here, and a caught error counts as "does not exist"; other
     * runtime exceptions reach uploadToS3Bucket.
     */
    private boolean objectExistsSafely(LogContext logContext, AmazonS3 amazon, String bucketName, String key) {
        try {
            return amazon.doesObjectExist(bucketName, key);
        } catch (AmazonS3Exception e) {
            logger.debug(LogScannerUtils.formatLogMessage(logContext,"Could not check if {} exists (status {}), assuming it does not"), key, e.getStatusCode());
            return false;
        }
    }

    private void createFolderIfDoesNotExist(String bucketName, String folderName, AmazonS3 amazon) {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(0L);
        InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
        // The key ends with a slash and has zero-length content; it is put on every upload,
        // rewriting any existing marker.
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, folderName + SLASH, emptyContent, metadata);
        amazon.putObject(putObjectRequest);
    }

    private String getFileName(String fileName){
        String[] split = fileName.split(SLASH);
        // split drops trailing empty strings, so "a/b/" gives "b", while a name with no slash is
        // returned unchanged.
        return split.length > 1 ? split[split.length - 1] : fileName;
    }
}
