/*
 * Reports a fixed agent type and reads version values from the classpath resource
 * /scm-project.properties. The resource is loaded once in the constructor, and each getter looks
 * up one key, returning an empty string when the value is missing or blank.
 */
package com.valsanor.github.scanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.fs.Main;

public class ScmScannerInfo implements ScannerInfo {

    private static final Logger logger = LoggerFactory.getLogger(ScmScannerInfo.class);

    private static final String UA_VERSION = "wss-unified-agent.version";
    private static final String AGENTS_VERSION = "agentsVersion";
    public static final String VERSION = "version";
    private static final String AGENT_TYPE = "github-scanner";
    private Properties artifactProperties;

    /**
     * Loaded once here; the getters never reread the resource.
     */
    public ScmScannerInfo() {
        this.artifactProperties = getArtifactProperties();
    }

    @Override
    public String getAgentType() {
        return AGENT_TYPE;
    }

    @Override
    public String getScannerVersion() {
        return getResource(VERSION);
    }

    @Override
    public String getUnifiedAgentVersion() {
        return getResource(UA_VERSION);
    }

    @Override
    public String getAgentsVersion() {
        return getResource(AGENTS_VERSION);
    }

    /**
     * Blank values count as missing, so callers get "" instead of null or whitespace.
     */
    private String getResource(String propertyName) {
        String val = artifactProperties.getProperty(propertyName);
        if (StringUtils.isNotBlank(val)) {
            return val;
        }
        return "";
    }

    private Properties getArtifactProperties() {
        Properties properties = new Properties();
        // The leading slash resolves the name from the classpath root through Main's class loader;
        // an IOException leaves the properties empty, so every version getter returns "".
        try (InputStream stream = Main.class.getResourceAsStream("/scm-project.properties")) {
            properties.load(stream);
        } catch (IOException e) {
            logger.error("Failed to get version {}", e.getMessage());
        }
        return properties;
    }

}
