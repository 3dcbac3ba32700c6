/*
 * Pairs a pm value and tags with three lists of step outcomes: connectivity, registry config and
 * pre-step.
 */
package com.valsanor.scanner.registry.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PSBInfo {
    String pm;
    List<String> tags;
    List<PSBStep> connectivity;
    List<PSBStep> registryConfig;
    List<PSBStep> preStep;
}
