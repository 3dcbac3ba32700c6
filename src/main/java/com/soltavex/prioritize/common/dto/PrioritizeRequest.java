/*
 * Request object holding the target language, the dependency list, the source root and a nested
 * Configuration with keys, service URL, output directory, flags and S3 settings. Lombok generates
 * accessors, equals/hashCode and a builder for the outer class. Configuration has only its two
 * explicit constructors, so callers must supply apiKey, userKey and serviceUrl.
 */
package com.soltavex.prioritize.common.dto;

import com.soltavex.prioritize.common.model.Language;
import com.soltavex.prioritize.common.utils.ConfigUtils;

import java.nio.file.Path;
import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.lorlerix.agent.api.model.DependencyInfo;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class PrioritizeRequest {
    private Language language;
    private Collection<DependencyInfo> dependencyInfos;
    private Path srcRoot;
    private Configuration configuration;

    @Data
    public static class Configuration {
        private String apiKey;
        private String userKey;
        private String serviceUrl;
        private Path outputDir;
        private String jwtToken;
        /**
         * Field initializers run before either constructor body, so a ConfigUtils-backed S3Config
         * is built even when the four-argument constructor then replaces it.
         */
        private S3Config s3Config = new S3Config();
        /**
         * Dynamic loader analysis and both cache directions default to on, and cloud storage
         * defaults to off.
         */
        private boolean dynamicLoadersAnalysis = true;
        private boolean uploadCache = true;
        private boolean downloadCache = true;
        private boolean cloudStorage = false;

        public  Configuration(String apiKey, String userKey, String serviceUrl){
            this.apiKey = apiKey;
            this.userKey = userKey;
            this.serviceUrl = serviceUrl;
        }

        public  Configuration(String apiKey, String userKey, String serviceUrl, S3Config s3Config){
            this(apiKey, userKey, serviceUrl);
            // A null s3Config argument leaves the field null instead of keeping the ConfigUtils
            // defaults.
            this.s3Config = s3Config;
        }
    }

    @Data
    public static class S3Config {
        /**
         * Each new S3Config reads all six values from ConfigUtils when it is constructed, and
         * setters can override them afterwards.
         */
        private String endpoint = ConfigUtils.getEndpoint();
        private String bucket = ConfigUtils.getBucket();
        private String region = ConfigUtils.getRegion();
        private String keyPrefix = ConfigUtils.getKeyPrefix();
        private String accessKey = ConfigUtils.getAccessKey();
        private String secretKey = ConfigUtils.getSecretKey();
    }
}
