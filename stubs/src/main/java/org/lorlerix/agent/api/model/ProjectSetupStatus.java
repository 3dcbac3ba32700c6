// Stand-in for the agent library's project model (org.lorlerix.agent.api.model), which is not in the tree.
package org.lorlerix.agent.api.model;

/**
 * Whether the scan of a project succeeded.
 */
public enum ProjectSetupStatus {
    SUCCESS, FAILURE
}
