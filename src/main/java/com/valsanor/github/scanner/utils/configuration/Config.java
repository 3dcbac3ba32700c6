package com.valsanor.github.scanner.utils.configuration;

import java.util.Map;

/**
 * A source of configuration settings (key to value).
 */
public interface Config {
    /**
     * Must not return null, since ConfigurationMgr.getString calls get on the result directly.
     */
    Map<String, String> getProperties();
}
