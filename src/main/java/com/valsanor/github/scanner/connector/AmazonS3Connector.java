package com.valsanor.github.scanner.connector;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.valsanor.common.logging.LogContext;

import java.io.File;

/**
 * Reads, writes and deletes objects of an S3 bucket.
 */
public interface AmazonS3Connector {

    /**
     * Copies the object into the directory, under the last part of its key; null if it is missing.
     */
    File getFileFromS3Bucket(LogContext logContext, String bucketName, String fileName, File directory);

    AmazonS3 getAmazonS3ClientBuilder(LogContext logContext);

    BasicAWSCredentials getAwsCredentials();

    /**
     * Returns the path of the uploaded object's URL.
     */
    String uploadToS3Bucket(LogContext logContext, String bucketName, String folderName, File file, boolean isPublic, boolean toOverride);

    /**
     * This takes the client to delete with as an argument, where the other methods take only
     * names.
     */
    void deleteS3Object(LogContext logContext, AmazonS3 s3Client, String bucketName, String filename);
}
