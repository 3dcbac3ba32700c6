/*
 * Moves cached .dot graph files between the local disk and one of two remote stores: an
 * S3-compatible bucket reached through a MinIO client, or an HTTP storage API authenticated with a
 * bearer token. configure must run first. It copies the request flags and decides whether the HTTP
 * API is used. Only when that API is off does it build an S3 client, and it keeps the client only
 * if listing buckets succeeds. uploadFile and downloadFile then use S3 when a client is held and
 * the HTTP API otherwise. Exceptions inside the transfer methods are caught and logged rather than
 * thrown.
 */
package com.soltavex.prioritize.common.service.analysis.repositories.dot;

import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.model.DotFileInfo;
import com.soltavex.prioritize.common.utils.ConfigUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import io.minio.GetObjectArgs;
import io.minio.MinioClient;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.UploadObjectArgs;
import io.minio.messages.Bucket;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
@Scope(value= ConfigurableBeanFactory.SCOPE_SINGLETON)
public class CloudS3 {
    private static final Logger logger = LoggerFactory.getLogger(CloudS3.class);

    private static final String SLASH = "/";
    private static final String HTTPS_REGEX = "^https://";
    private static final String AGENT_REGEX = "/agent$";
    private static final String HTTPS_API_PREFIX = "https://api-";

    // Mend Cloud Storage API
    private static final String FILE = "file";
    /**
     * LANGUAGE, VERSION and FILENAME name both the download query parameters and the upload form
     * fields, so both directions send the same three keys.
     */
    private static final String LANGUAGE = "language";
    private static final String VERSION = "version";
    private static final String FILENAME = "filename";
    /**
     * Each suffix replaces a trailing /agent in serviceUrl; cloudStorageDownloadUrl traces an
     * example.
     */
    private static final String CLOUD_STORAGE_DOWNLOAD_SUFFIX = "/api/v3.0/storage/reachability-cache/download";
    private static final String CLOUD_STORAGE_UPLOAD_SUFFIX = "/api/v3.0/storage/reachability-cache/upload";

    /**
     * Both flags default to false, so before configure runs, uploadFile and downloadFile do
     * nothing.
     */
    private boolean uploadCache;
    private boolean downloadCache;
    private String serviceUrl;
    /**
     * Sent as a bearer token in the Authorization header of every HTTP storage request.
     */
    private String jwtToken;
    private boolean cloudStorage;
    private PrioritizeRequest.S3Config s3Config;
    /**
     * Non-null only when cloud storage is off and the built client listed at least one bucket;
     * uploadFile and downloadFile test it to choose the S3 path.
     */
    private MinioClient s3Client;

    /**
     * Each call replaces all previous settings and rebuilds or clears the S3 client. cloudStorage
     * and s3Config must both be assigned before configS3Client, because it reads them.
     */
    public void configure(PrioritizeRequest.Configuration configuration) {
        uploadCache = configuration.isUploadCache();
        downloadCache = configuration.isDownloadCache();
        serviceUrl = configuration.getServiceUrl();
        jwtToken = configuration.getJwtToken();
        cloudStorage =  configCloudStorage(configuration);
        s3Config = configuration.getS3Config();
        configS3Client();
    }

    /**
     * Use this method to override Mend Cloud Storage service configuration.
     */
    private boolean configCloudStorage(PrioritizeRequest.Configuration configuration) {
        // A non-blank value from ConfigUtils overrides the request flag. Boolean.parseBoolean
        // gives true only for "true" in any letter case, so a value such as "yes" turns cloud
        // storage off.
        String cloudStorage = ConfigUtils.cloudStorage();
        if (StringUtils.isNotBlank(cloudStorage)) {
            return Boolean.parseBoolean(cloudStorage);
        } else {
            return configuration.isCloudStorage();
        }
    }

    private void configS3Client() {
        // When cloud storage is on, s3Client is left null here, so every transfer goes
        // through the HTTP API.
        this.s3Client = null;
        if (cloudStorage) {
            logger.debug("Mend cloud storage service enabled, skipping S3 configuration");
            return;
        }
        // s3Client is only set when the new client passes validation. After a failed
        // validation, it stays null.
        MinioClient s3Client = buildS3Client();
        if (isValidS3Client(s3Client)) {
            this.s3Client = s3Client;
        }
    }

    /**
     * Credentials are set only when both keys are non-null; otherwise the client is built without
     * them. Any exception during building is logged and turned into a null return.
     */
    private MinioClient buildS3Client() {
        try {
            MinioClient.Builder builder = MinioClient.builder();
            builder.endpoint(s3Config.getEndpoint());
            builder.region(s3Config.getRegion());
            String accessKey = s3Config.getAccessKey();
            String secretKey = s3Config.getSecretKey();
            if (accessKey != null && secretKey != null) {
                builder.credentials(accessKey, secretKey);
                logger.debug("Building S3 client with credentials provided");
            } else {
                logger.debug("Building S3 client without credentials provided");
            }
            return builder.build();
        } catch (Exception e) {
            logger.warn("Failed to build S3 client: {}", e.getMessage());
            return null;
        }
    }

    /**
     * A client counts as usable only if listBuckets succeeds and returns at least one bucket. A
     * null client from a failed build makes listBuckets throw NullPointerException, which the
     * catch turns into false.
     */
    private boolean isValidS3Client(MinioClient minioClient) {
        try {
            List<Bucket> buckets = minioClient.listBuckets();
            if (buckets == null || buckets.isEmpty()) {
                return false;
            }
        } catch (Exception e) {
            logger.debug("S3 client is not valid: {}", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Requires both the upload flag and a local path that ValidationUtils.isValidPath accepts.
     */
    private boolean uploadCacheEnabled(DotFileInfo dotFileInfo) {
        Path localDotFilePath = dotFileInfo.toLocalDotFilePath();
        return uploadCache && ValidationUtils.isValidPath(localDotFilePath);
    }

    public void uploadFile(DotFileInfo dotFileInfo) {
        if (!uploadCacheEnabled(dotFileInfo)) {
            logger.debug("Upload cache not enabled, skipping file upload");
            return;
        }
        // Under configure's rules the two branches never both apply, since s3Client is set only
        // when cloudStorage is false.
        if (s3Client != null) {
            s3Upload(dotFileInfo);
        } else if (cloudStorage) {
            cloudStorageUpload(dotFileInfo);
        }
    }

    public boolean downloadFile(DotFileInfo dotFileInfo) {
        if (!downloadCache) {
            logger.debug("Download cache not enabled, skipping file download");
            return false;
        }
        // S3 is used only when the object exists. If it does not and cloud storage is off, the
        // method returns false, and DotGraphRepository.get then generates the file itself.
        if (s3Client != null && s3ObjectExists(dotFileInfo)) {
            return s3Download(dotFileInfo);
        } else if (cloudStorage) {
            return cloudStorageDownload(dotFileInfo);
        }
        return false;
    }

    /**
     * Sends a GET whose URL placeholders are filled from getDownloadParams, and writes the
     * response body to the local .dot path as UTF-8. It returns true only for a 2xx status. Any
     * exception yields false, including those RestTemplate's default error handler raises for 4xx
     * and 5xx replies.
     */
    private boolean cloudStorageDownload(DotFileInfo dotFileInfo) {
        String url = cloudStorageDownloadUrl();
        try {
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders headers = getAuthHeaders();
            HttpEntity<String> httpEntity = new HttpEntity<>(headers);
            Map<String, String> params = getDownloadParams(dotFileInfo);
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class, params);
            HttpStatus statusCode = response.getStatusCode();
            logger.debug("GET request {} => status code {}", url, statusCode);
            if (statusCode.is2xxSuccessful()) {
                File localDotFile = dotFileInfo.toLocalDotFilePath().toFile();
                String body = response.getBody();
                FileUtils.writeStringToFile(localDotFile, body, StandardCharsets.UTF_8);
                return true;
            }
        } catch (Exception e) {
            logger.debug("Failed to download file via cloud storage API {} => {}", url, e.getMessage());
        }
        return false;
    }

    private HttpHeaders getAuthHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", "Bearer " + jwtToken);
        return headers;
    }

    /**
     * Keys must match the {language}, {version} and {filename} placeholders built in
     * cloudStorageDownloadUrl, or RestTemplate cannot expand the URL.
     */
    private Map<String, String> getDownloadParams(DotFileInfo dotFileInfo) {
        Map<String, String> params = new HashMap<>();
        params.put(LANGUAGE, dotFileInfo.getGraphLanguage());
        params.put(VERSION, dotFileInfo.getGraphVersion());
        params.put(FILENAME, dotFileInfo.toDotFileName());
        return params;
    }

    /**
     * Posts a multipart form with the three metadata fields and the local file. There is no return
     * value; the status and any failure are only logged.
     */
    private void cloudStorageUpload(DotFileInfo dotFileInfo) {
        String url = cloudStorageUploadUrl();
        try {
            RestTemplate restTemplate = new RestTemplate();
            MultiValueMap<String, Object> params = getUploadParams(dotFileInfo);
            HttpHeaders headers = getAuthHeaders();
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity<>(params, headers);
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, httpEntity, String.class);
            HttpStatus statusCode = response.getStatusCode();
            logger.debug("POST request {} => status code {}", url, statusCode);
            if (statusCode.is2xxSuccessful()) {
                logger.debug("Uploaded file successfully {}", dotFileInfo);
            }
        } catch (Exception e) {
            logger.debug("Failed to upload file via cloud storage API {} => {}", url, e.getMessage());
        }
    }

    private MultiValueMap<String, Object> getUploadParams(DotFileInfo dotFileInfo) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add(LANGUAGE, dotFileInfo.getGraphLanguage());
        params.add(VERSION, dotFileInfo.getGraphVersion());
        params.add(FILENAME, dotFileInfo.toDotFileName());
        // Wrapping the path in a FileSystemResource makes RestTemplate send the file contents as a
        // file part rather than as a text field.
        params.add(FILE, new FileSystemResource(dotFileInfo.toLocalDotFilePath()));
        return params;
    }

    private String cloudStorageDownloadUrl() {
        String baseUrl = serviceUrl
                .replaceAll(HTTPS_REGEX, HTTPS_API_PREFIX)
                .replaceAll(AGENT_REGEX, CLOUD_STORAGE_DOWNLOAD_SUFFIX);
        return UriComponentsBuilder.fromHttpUrl(baseUrl)
                .queryParam(LANGUAGE, "{" + LANGUAGE + "}")
                .queryParam(VERSION, "{" + VERSION + "}")
                .queryParam(FILENAME, "{" + FILENAME + "}")
                .encode().toUriString();
    }

    /**
     * Same host rewrite as the download URL, but with the upload path and no query string, because
     * upload sends its fields in the form body.
     */
    private String cloudStorageUploadUrl() {
        return serviceUrl
                .replaceAll(HTTPS_REGEX, HTTPS_API_PREFIX)
                .replaceAll(AGENT_REGEX, CLOUD_STORAGE_UPLOAD_SUFFIX);
    }

    /**
     * Joins the configured prefix and the relative .dot path with a slash, so prefix p and
     * relative path a/b.dot give key p/a/b.dot. Stat, upload and download all build the key this
     * way, so they address one object.
     */
    private String getKey(DotFileInfo dotFileInfo) {
        String keyPrefix = s3Config.getKeyPrefix();
        String relativeDotPath = dotFileInfo.getRelativeDotPath().toString();
        return String.join(SLASH, keyPrefix, relativeDotPath);
    }

    private void s3Upload(DotFileInfo dotFileInfo) {
        String key = getKey(dotFileInfo);
        try {
            String bucket = s3Config.getBucket();
            String filename = dotFileInfo.toLocalDotFilePath().toString();
            UploadObjectArgs uploadObjectArgs =
                    UploadObjectArgs.builder().bucket(bucket).object(key).filename(filename).build();
            s3Client.uploadObject(uploadObjectArgs);
        } catch (Exception e) {
            logger.debug("Failed to upload file via S3 API: {}", key, e);
        }
    }

    /**
     * Streams the object into the local .dot path, creating or overwriting the file; any failure
     * is logged and gives false.
     */
    private boolean s3Download(DotFileInfo dotFileInfo) {
        String key = getKey(dotFileInfo);
        try {
            String bucket = s3Config.getBucket();
            GetObjectArgs getObjectArgs =
                    GetObjectArgs.builder().bucket(bucket).object(key).build();
            InputStream inputStream = s3Client.getObject(getObjectArgs);
            File localDotFile = dotFileInfo.toLocalDotFilePath().toFile();
            FileUtils.copyInputStreamToFile(inputStream, localDotFile);
            return true;
        } catch (Exception e) {
            logger.debug("Failed to download file via S3 API: {}", key, e);
        }
        return false;
    }

    /**
     * A stat call serves as an existence check. It returns true when statObject returns normally
     * and false on InvalidKeyException without logging. Every other exception also gives false
     * after a debug log, including the error raised for an absent object.
     */
    private boolean s3ObjectExists(DotFileInfo dotFileInfo) {
        String key = getKey(dotFileInfo);
        try {
            String bucket = s3Config.getBucket();
            StatObjectArgs statObjectArgs =
                    StatObjectArgs.builder().bucket(bucket).object(key).build();
            StatObjectResponse response = s3Client.statObject(statObjectArgs);
            logger.debug("MinIO S3 object status: {}", response.object());
            return true;
        } catch (InvalidKeyException e) {
            return false;
        } catch (Exception e) {
            logger.debug("Failed to get object status via S3 API: {}", key, e);
        }
        return false;
    }

}
