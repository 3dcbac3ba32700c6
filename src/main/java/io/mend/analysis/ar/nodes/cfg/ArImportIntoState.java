/*
 * Control-flow node holding a replaceable imported node, plus flags limiting the import to static
 * members or to classes.
 */
package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;

public interface ArImportIntoState extends ArCfgNode {

  ArNode getBeingImported();

  boolean isForStaticMembersOnly();

  boolean isForClassesOnly();

  void setBeingImported(ArNode beingImported);
}
