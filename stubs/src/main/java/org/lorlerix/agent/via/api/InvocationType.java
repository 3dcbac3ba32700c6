// Stand-in for the agent library's reachability result model (org.lorlerix.agent.via.api), which is not in the tree.
package org.lorlerix.agent.via.api;

/**
 * Whether a trace step lies in the application's own code or in a library.
 */
public enum InvocationType {
    APPLICATION, EXTENSION
}
