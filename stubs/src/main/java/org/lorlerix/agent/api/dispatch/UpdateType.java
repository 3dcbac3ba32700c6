// Stand-in for the agent library's service requests (org.lorlerix.agent.api.dispatch), which is not in the tree.
package org.lorlerix.agent.api.dispatch;

/**
 * How an update request changes the stored inventory: OVERRIDE replaces the projects' dependencies.
 */
public enum UpdateType {
    OVERRIDE
}
