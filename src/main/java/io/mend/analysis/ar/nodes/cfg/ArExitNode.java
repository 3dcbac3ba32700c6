/*
 * Control-flow node type for exits; declares no members of its own.
 */
package io.mend.analysis.ar.nodes.cfg;

public interface ArExitNode extends ArCfgNode {
}
