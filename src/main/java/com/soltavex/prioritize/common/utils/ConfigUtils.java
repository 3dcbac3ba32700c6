/*
 * Reads reachability storage settings straight from the process environment: the S3 endpoint,
 * bucket, region, key prefix and credentials, plus a cloud storage flag. Each getter makes its own
 * System.getenv call and returns the value untouched, with no trimming, parsing or default.
 */
package com.soltavex.prioritize.common.utils;

/**
 * Reachability settings taken from the environment; each getter gives null when its variable is
 * unset, so callers keep their own value.
 */
public class ConfigUtils {

    /**
     * Names of the environment variables, one per getter.
     */
    private static final String MEND_REACHABILITY_S3_ENDPOINT = "MEND_REACHABILITY_S3_ENDPOINT";
    private static final String MEND_REACHABILITY_S3_BUCKET = "MEND_REACHABILITY_S3_BUCKET";
    private static final String MEND_REACHABILITY_S3_REGION = "MEND_REACHABILITY_S3_REGION";
    private static final String MEND_REACHABILITY_S3_KEY_PREFIX = "MEND_REACHABILITY_S3_KEY_PREFIX";
    private static final String MEND_REACHABILITY_S3_ACCESS_KEY = "MEND_REACHABILITY_S3_ACCESS_KEY";
    private static final String MEND_REACHABILITY_S3_SECRET_KEY = "MEND_REACHABILITY_S3_SECRET_KEY";
    private static final String MEND_REACHABILITY_CLOUD_STORAGE = "MEND_REACHABILITY_CLOUD_STORAGE";

    public static String getEndpoint() {
        return System.getenv(MEND_REACHABILITY_S3_ENDPOINT);
    }

    public static String getBucket() {
        return System.getenv(MEND_REACHABILITY_S3_BUCKET);
    }

    public static String getRegion() {
        return System.getenv(MEND_REACHABILITY_S3_REGION);
    }

    public static String getKeyPrefix() {
        return System.getenv(MEND_REACHABILITY_S3_KEY_PREFIX);
    }

    public static String getAccessKey() {
        return System.getenv(MEND_REACHABILITY_S3_ACCESS_KEY);
    }

    public static String getSecretKey() {
        return System.getenv(MEND_REACHABILITY_S3_SECRET_KEY);
    }

    /**
     * "true" or "false" overrides the request's cloud storage flag.
     */
    public static String cloudStorage() {
        // Returned as the raw string, so parsing it, and what any value other than true or false
        // means, is left to the caller.
        return System.getenv(MEND_REACHABILITY_CLOUD_STORAGE);
    }
}
