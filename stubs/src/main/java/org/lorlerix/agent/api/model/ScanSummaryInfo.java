// Stand-in for the agent library's scan statistics model (org.lorlerix.agent.api.model), which is not in the tree.
package org.lorlerix.agent.api.model;

import lombok.Getter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Statistics of one scan, sent with the update request: its timed steps and the "statistics.*"
 * properties of the configuration (prefix dropped).
 */
@Getter
public class ScanSummaryInfo {
    private final List<StepInfo> stepsSummaryInfo = new ArrayList<>();
    private final Map<String, String> statistics = new HashMap<>();
}
