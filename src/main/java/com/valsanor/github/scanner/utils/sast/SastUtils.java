/*
 * Fills a caller-supplied map of environment variables that configure a SAST scan: connection
 * defaults and credentials, then proxy settings, then a pass that strips null values.
 * setSastConnection either copies service credentials from the scan request (unified mode) or
 * fetches a SAST token through the WsConnector agent-configuration call. The three public methods
 * share the one map, and validateEnvVars has to run after the others so that nulls they wrote,
 * such as an absent request email, are removed before the map is used.
 */
package com.valsanor.github.scanner.utils.sast;

import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.github.scanner.connector.ws.service.WsConnector;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.SupportedAgents;
import com.valsanor.github.scanner.model.configuration.SastAgentConfigurationResponse;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SastUtils {
    private static final Logger logger = LoggerFactory.getLogger(SastUtils.class);
    private static final String SAST_DEV_URL = "https://dev.sast-service.example/sast";
    private static final String PROXY_FOR_ALL_DEFAULT = "false";

    public static final String MEND_SAST_CONNECTION_TIMEOUT = "MEND_SAST_CONNECTION_TIMEOUT";
    public static final String MEND_SAST_INSECURE_SKIP_VERIFY = "MEND_SAST_INSECURE_SKIP_VERIFY";
    public static final String MEND_SAST_EMAIL = "MEND_SAST_EMAIL";
    public static final String MEND_SAST_API_TOKEN = "MEND_SAST_API_TOKEN";
    public static final String MEND_SERVER = "MEND_SERVER";
    public static final String MEND_SAST_ORGANIZATION = "MEND_SAST_ORGANIZATION";
    public static final String MEND_ENVIRONMENT_TYPE = "MEND_ENVIRONMENT_TYPE";
    public static final String MEND_SAST_PROXY_ENABLED = "MEND_SAST_PROXY_ENABLED";
    public static final String MEND_SAST_PROXY_URL = "MEND_SAST_PROXY_URL";
    public static final String MEND_SAST_PROXY_USER = "MEND_SAST_PROXY_USER";
    public static final String MEND_SAST_PROXY_PASS = "MEND_SAST_PROXY_PASS";

    public static void setSastConnection(LogContext logContext, WsConnector wsConnector, String wssUrl, Map<String, String> customEnvVars, SourceControlScanRequest request, boolean isUnified) {
        // Both defaults are written before the mode branch, so unified and non-unified runs always
        // carry a timeout and a skip-verify flag.
        customEnvVars.put(MEND_SAST_CONNECTION_TIMEOUT, "10"); // default value
        customEnvVars.put(MEND_SAST_INSECURE_SKIP_VERIFY, "false");  // default value is false
        if (isUnified) {
            // A configured API URL takes precedence; wssUrl is used only when that key is unset.
            String wssApiUrl = ConfigurationMgr.getString("scm.scanner.wss.api.url", wssUrl);
            customEnvVars.put(MEND_SAST_EMAIL, request.getUserServiceEmail());
            customEnvVars.put(MEND_SAST_API_TOKEN, request.getUserServiceKey());
            customEnvVars.put(MEND_SERVER, wssApiUrl);
            customEnvVars.put(MEND_SAST_ORGANIZATION, request.getDomainUuid());
            customEnvVars.put(MEND_ENVIRONMENT_TYPE, "MEND");
        } else {
            // A failed lookup yields an empty string, so the token key is still written, just with
            // an empty value.
            String sastToken = getSastToken(logContext, wsConnector, request);
            String sastUrl = wssUrl.startsWith("http://localhost") ? SAST_DEV_URL : wssUrl.concat("/sast");

            customEnvVars.put(MEND_SAST_API_TOKEN, sastToken);
            customEnvVars.put(MEND_SERVER, sastUrl);
        }
    }

    /**
     * Resolves the token from the agent configuration response and returns an empty string when
     * the response is null or carries no token, logging an error in that case.
     */
    private static String getSastToken(LogContext logContext, WsConnector wsConnector, SourceControlScanRequest request) {
        String secretKey = ConfigurationMgr.getString("scm.scanner.agent.config.secret.key");
        if (StringUtils.isEmpty(secretKey)) {
            // Fallback secret key, read only when the primary key is empty.
            secretKey = ConfigurationMgr.getString("bolt.op.secret.Key");
        }
        // Requests from non-OP origins send version "0"; OP agents send their configured version.
        String configVersion = "0";
        if (SupportedAgents.getOPAgents().contains(request.getRequestOrigin())) {
            configVersion = ConfigurationMgr.getString("bolt.op.conf.Ver");
        }
        String wsOrgToken;
        // The setup org token wins whenever it is non-empty; otherwise the user's org token is
        // sent.
        if (StringUtils.isNotEmpty(request.getSetupOrgToken())) {
            wsOrgToken = request.getSetupOrgToken();
        } else {
            wsOrgToken = request.getUserOrgToken();
        }
        SastAgentConfigurationResponse agentConfig = wsConnector.getAgentConfiguration(logContext, wsOrgToken, request.getRequestOrigin(), "20.4.1.1",
                configVersion, secretKey, SastAgentConfigurationResponse.class);
        if (agentConfig != null && !StringUtils.isEmpty(agentConfig.getSastToken())) {
            return agentConfig.getSastToken();
        }

        logger.error(LogUtils.formatLogMessage(logContext, "Could not get SAST token, Scanner will not run SAST scan"));
        return "";
    }

    public static void setSastProxy(Map<String, String> customEnvVars) {
        // Boolean.parseBoolean treats any value other than "true", ignoring case, as false, so a
        // misspelled setting disables the proxy.
        boolean enableProxyForAll = Boolean.parseBoolean(ConfigurationMgr.getString("proxy.for.all", PROXY_FOR_ALL_DEFAULT));
        String user = ConfigurationMgr.getString("proxy.user", "");
        String password = ConfigurationMgr.getString("proxy.password", "");
        String hostname = ConfigurationMgr.getString("proxy.host", null);
        String port = ConfigurationMgr.getString("proxy.port", null);
        if (enableProxyForAll && StringUtils.isNotBlank(hostname)) {
            String url = String.format("http://%s:%s", hostname, port);
            customEnvVars.put(MEND_SAST_PROXY_ENABLED, "true");
            customEnvVars.put(MEND_SAST_PROXY_URL, url);
            customEnvVars.put(MEND_SAST_PROXY_USER, user);
            customEnvVars.put(MEND_SAST_PROXY_PASS, password);
        } else {
            // Only the enabled flag is written here, so proxy URL, user or password keys already
            // in the map are left as they were.
            customEnvVars.put(MEND_SAST_PROXY_ENABLED, "false");
        }
    }

    /**
     * Null keys are collected into a separate list before any removal, since removing entries
     * while streaming over the entry set could throw ConcurrentModificationException; all
     * discarded names are reported in a single warning.
     */
    public static void validateEnvVars(LogContext logContext, Map<String, String> customEnvVars) {
        // Obtain a collection of keys whose values are null
        List<String> envVarsSetToNull = customEnvVars.entrySet().stream()
                .filter(entry -> entry.getValue() == null)
                .map(Map.Entry::getKey)
                .toList();

        // If there are any null values, iterate over them to remove them
        if (!envVarsSetToNull.isEmpty()) {
            // Remove keys with null values
            envVarsSetToNull.forEach(customEnvVars::remove);

            // Log a warning with the names of the discarded environment variables
            logger.warn(LogUtils.formatLogMessage(logContext, "The following custom env vars were discarded due to null value: {}"), envVarsSetToNull);
        }
    }
}
