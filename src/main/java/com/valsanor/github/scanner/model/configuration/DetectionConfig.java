/*
 * Lombok-generated data holder describing a detection caller, its context and three property maps.
 */
package com.valsanor.github.scanner.model.configuration;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class DetectionConfig {
  private String callerType;
  private String callerName;
  private String callerVersion;
  private String scanContext;
  /**
   * Each map starts empty, so callers can put entries without a null check unless a setter
   * replaced it.
   */
  private Map<String, Object> authentication = new HashMap<>();
  private Map<String, Object> callerProperties = new HashMap<>();
  private Map<String, Object> detectionProperties = new HashMap<>();
}
