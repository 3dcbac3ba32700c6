/*
 * Lombok data holder for one SCA scan: the working directory, repository settings, registry host
 * rules, dependency manager files, timeouts and properties. Unset fields are null, and
 * printEngineLogs is false.
 */
package com.valsanor.github.scanner.model.configuration;

import com.valsanor.scanner.registry.models.DependencyManagerSettingsFile;
import com.valsanor.scanner.registry.models.HostRule;

import java.io.File;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ScaScanConfig {

  private File dir;
  private String globalRepoDir;
  private Map<String, String> versioning;
  private List<HostRule> hostRules;
  private List<DependencyManagerSettingsFile> dependencyManagerFiles;
  private ScaTimeoutsConfig timeouts;
  private boolean printEngineLogs;
  private Map<String, String> properties;
}
