// Stand-in for the agent library's scan statistics model (org.lorlerix.agent.api.model), which is not in the tree.
package org.lorlerix.agent.api.model;

/**
 * The dependency resolution step of a scan; its sub-steps are the resolved folders.
 */
public class ResolverStepInfo extends StepInfo {

    public ResolverStepInfo(String stepName, long totalElapsedTime) {
        super(stepName, totalElapsedTime);
    }
}
