/*
 * Groups a list of dependency-manager settings files with a map of environment variable names to
 * values.
 */
package com.valsanor.scanner.registry.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PMSettings {
    private List<DependencyManagerSettingsFile> pmFiles;
    private Map<String, String> envVars;

    /**
     * Starts both collections empty rather than null.
     */
    public PMSettings() {
        this.pmFiles = new ArrayList<>();
        this.envVars = new HashMap<>();
    }

}
