package com.valsanor.github.scanner.model.host.rule;

import java.util.Map;

import lombok.Data;

/**
 * A package manager settings file as the scan request carries it; envVars values are encrypted.
 */
@Data
public class DependencyManagerSettingsFileDTO {
    private String name;
    private String type;
    private String content;
    /**
     * Keys are plain; only the values are encrypted.
     */
    private Map<String, String> envVars;
}
