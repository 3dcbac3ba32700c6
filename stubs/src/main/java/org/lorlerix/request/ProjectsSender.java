// Stand-in for the agent engine's ProjectsSender (org.lorlerix.request), which is not in the tree.
package org.lorlerix.request;

import org.lorlerix.agent.api.model.ScanSummaryInfo;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.fs.UnifiedAgentInfo;

import java.util.Map;

/**
 * Turns the scan's statistics into the ScanSummaryInfo sent with the update request. The scanner
 * sends the requests itself, so nothing else of the engine's sender is kept.
 */
public class ProjectsSender {
    private static final String STATISTICS_PREFIX = "statistics.";

    private final ScanSummaryInfo summary;

    public ProjectsSender(FSAConfigurationManager config, UnifiedAgentInfo agentInfo, boolean offline, ScanSummaryInfo summary) {
        this.summary = summary;
    }

    /**
     * Adds the "statistics.*" properties (prefix dropped) to the scan's summary and returns it.
     */
    public ScanSummaryInfo summaryStatisticsToScanSummaryInfo(Map<String, Object> properties) {
        properties.forEach((key, value) -> {
            if (key.startsWith(STATISTICS_PREFIX) && value != null) {
                summary.getStatistics().put(key.substring(STATISTICS_PREFIX.length()), value.toString());
            }
        });
        return summary;
    }
}
