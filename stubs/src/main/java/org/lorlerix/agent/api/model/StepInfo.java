// Stand-in for the agent library's scan statistics model (org.lorlerix.agent.api.model), which is not in the tree.
package org.lorlerix.agent.api.model;

import lombok.Getter;

import java.util.ArrayList;
import java.util.List;

/**
 * One timed step of a scan, in milliseconds, with its sub-steps.
 */
public class StepInfo {
    private final String stepName;
    @Getter
    private final long totalElapsedTime;
    @Getter
    private final List<StepInfo> subStepsInfo = new ArrayList<>();

    public StepInfo(String stepName, long totalElapsedTime) {
        this.stepName = stepName;
        this.totalElapsedTime = totalElapsedTime;
    }
}
