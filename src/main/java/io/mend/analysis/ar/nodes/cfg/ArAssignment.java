/*
 * Control-flow node assigning a right-hand node to a left-hand node, with both sides replaceable.
 */
package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;

public interface ArAssignment extends ArCfgNode {

  boolean isImportAssignment();

  ArNode getLhs();

  ArNode getRhs();

  void setLhs(ArNode node);

  void setRhs(ArNode node);

}
