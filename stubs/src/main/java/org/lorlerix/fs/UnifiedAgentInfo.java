// Stand-in for the agent engine's UnifiedAgentInfo (org.lorlerix.fs), which is not in the tree.
package org.lorlerix.fs;

/**
 * Identifies the agent to ProjectsSender; the stand-in engine sends nothing of it.
 */
public class UnifiedAgentInfo {
}
