/*
 * Control-flow node type for joins; declares no members of its own.
 */
package io.mend.analysis.ar.nodes.cfg;

public interface ArJoin extends ArCfgNode {
}
