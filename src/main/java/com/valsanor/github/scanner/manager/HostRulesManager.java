/*
 * Declares the contract for private-registry host rules of a scan request: reading rules from a
 * source file, reading dependency-manager settings keyed by string, and writing rules to a file
 * that yields a PrivateRegistriesHandler. persistHostRules takes the same HostRule list type that
 * readHostRules returns.
 */
package com.valsanor.github.scanner.manager;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.scanner.registry.PrivateRegistriesHandler;
import com.valsanor.scanner.registry.models.HostRule;
import com.valsanor.scanner.registry.models.PMSettings;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface HostRulesManager {
    List<HostRule> readHostRules(LogContext logContext, SourceControlScanRequest sourceControlScanRequest, File source);
    Map<String, PMSettings> readDependencyManagerFiles(LogContext logContext, SourceControlScanRequest request);
    PrivateRegistriesHandler persistHostRules(LogContext logContext, File privateHostRulesFile,
        SourceControlScanRequest sourceControlScanRequest, Map<String, String> extraNpmParams, List<HostRule> hostRules);

}
