package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;

/**
 * Branch condition with a node for the true and one for the false case.
 */
public interface ArTest extends ArCfgNode {

  /**
   * Identifier whose value selects between the true and false node.
   */
  ArIdentifier getTestingIdentifier();

  ArNode getOnTrueNode();

  ArNode getOnFalseNode();
}
