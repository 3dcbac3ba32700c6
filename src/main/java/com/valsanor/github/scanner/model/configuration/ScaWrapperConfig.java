/*
 * Bundles one wrapper run's settings (log level, auth, directory and report paths, context
 * strings, scan and integration config, and the scan request) as Lombok-generated bean properties.
 */
package com.valsanor.github.scanner.model.configuration;

import com.valsanor.github.scanner.model.SourceControlScanRequest;

import lombok.Data;

@Data
public class ScaWrapperConfig {
	private String logLevel;
	private ScaAuthConfig auth;
	private String binDir;
	private String reportPath;
	private String logsDir;
	private String context;
	private String scanContext;
	private String integrationType;
	private ScaScanConfig scanConfig;
	private ScaIntegrationConfig integrationConfig;
	private SourceControlScanRequest scanRequest;
}
