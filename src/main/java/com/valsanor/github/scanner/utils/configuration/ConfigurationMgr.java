package com.valsanor.github.scanner.utils.configuration;

import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.SupportedAgents;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

/**
 * The program's settings: its arguments (key=value) over its environment (see EnvConfigImpl).
 * Keys match ignoring case. Nothing here logs before init, since MainApp reads the settings before
 * logging is configured.
 */
public class ConfigurationMgr {
    private static final String SCA_TOOL_MODE = "scm.scanner.sca.tool.mode";

    /**
     * Empty until loadConfiguration runs, so every lookup returns null before then.
     */
    private static List<Config> configs = List.of();
    private static boolean isActivationKeyDisabled = false;

    public static void loadConfiguration(String[] args) {
        Map<String, String> arguments = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String arg : args) {
            int separator = arg.indexOf('=');
            // Arguments with no '=', or starting with '=', are ignored. Only the first '=' splits,
            // so a=b=c gives key a and value b=c.
            if (separator > 0) {
                // A repeated key keeps the last value given.
                arguments.put(arg.substring(0, separator), arg.substring(separator + 1));
            }
        }
        Config argumentsConfig = () -> arguments;
        // Arguments come last, so they override the environment in getString.
        configs = List.of(new EnvConfigImpl(), argumentsConfig);
    }

    public static void init(LogContext logContext) {
        LoggerFactory.getLogger(ConfigurationMgr.class).info(LogUtils.formatLogMessage(logContext, "Settings given as arguments: {}"),
                configs.isEmpty() ? List.of() : configs.get(configs.size() - 1).getProperties().keySet());
    }

    /**
     * The sources in precedence order: a later one overrides an earlier one.
     */
    public static List<Config> getConfigs() {
        return configs;
    }

    public static boolean isDefined(String key) {
        return getString(key) != null;
    }

    public static String getString(String key) {
        // Searches from the last source back, so the first hit comes from the highest-precedence
        // source.
        for (int i = configs.size() - 1; i >= 0; i--) {
            String value = configs.get(i).getProperties().get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static String getString(String key, String defaultValue) {
        String value = getString(key);
        return value != null ? value : defaultValue;
    }

    /**
     * The default is used when the key is absent, not a number, or (with positiveOnly) not above 0.
     */
    public static int getInt(String key, int defaultValue, boolean positiveOnly, LogContext logContext, String description) {
        String value = getString(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are allowed: ' 30 ' gives 30. With positiveOnly, '0' or '-5'
            // gives the default.
            int result = Integer.parseInt(value.trim());
            if (!positiveOnly || result > 0) {
                return result;
            }
        } catch (NumberFormatException e) {
            // falls through to the default
        }
        LoggerFactory.getLogger(ConfigurationMgr.class).warn(LogUtils.formatLogMessage(logContext, "Invalid {} '{}' ({}), using {}"),
                description, value, key, defaultValue);
        return defaultValue;
    }

    public static boolean isActivationKeyDisabled() {
        return isActivationKeyDisabled;
    }

    public static void setIsActivationKeyDisabled(boolean activationKeyDisabled) {
        isActivationKeyDisabled = activationKeyDisabled;
    }

    public static boolean isProdRequest(SourceControlScanRequest request) {
        return SupportedAgents.getProdAgents().contains(request.getRequestOrigin());
    }

    public static boolean isSelfHostedRequest(SourceControlScanRequest request) {
        return SupportedAgents.getOPAgents().contains(request.getRequestOrigin());
    }

    /**
     * Whether every request that allows it is scanned with the SCA wrapper, not only production ones.
     */
    public static boolean isScaToolMode() {
        return Boolean.parseBoolean(getString(SCA_TOOL_MODE, "false"));
    }
}
