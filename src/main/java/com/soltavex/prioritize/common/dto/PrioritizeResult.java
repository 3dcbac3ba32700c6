/*
 * Result holder that pairs the set of vulnerability analysis results with scan metrics, with
 * Lombok accessors and both empty and all-field constructors.
 */
package com.soltavex.prioritize.common.dto;

import com.soltavex.prioritize.common.model.ScanMetrics;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PrioritizeResult {
    private Set<VulnerabilityAnalysisResult> vulAnalysisResults;
    private ScanMetrics scanMetrics;
}
