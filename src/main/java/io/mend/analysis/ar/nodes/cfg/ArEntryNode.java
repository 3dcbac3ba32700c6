/*
 * Control-flow node type for entries; declares no members of its own.
 */
package io.mend.analysis.ar.nodes.cfg;

public interface ArEntryNode extends ArCfgNode {
}
