package com.valsanor.scanner.registry.models;

import java.util.Map;

import lombok.Data;

/**
 * A package manager settings file with its environment variables decrypted.
 */
@Data
public class DependencyManagerSettingsFile {
    private String name;
    private String type;
    private String content;
    /**
     * Values are decrypted, and Lombok's toString prints this map in full.
     */
    private Map<String, String> envVars;
}
