package com.valsanor.github.scanner.model;

import java.util.Set;

import lombok.Data;

/**
 * Per scanning stage, the package managers or tools whose stage is skipped.
 */
@Data
public class SkipScanningStageConfiguration {
    private Set<String> versioning;
    private Set<String> connectivity;
    private Set<String> config;
    private Set<String> hooks;
    private Set<String> preStep;
    private Set<String> resolution;
    private Set<String> postScan;
    private Set<String> reachability;
}
