/*
 * Control-flow node type that declares no members of its own.
 */
package io.mend.analysis.ar.nodes.cfg;

public interface ArImportAllReceiver extends ArCfgNode {

}
