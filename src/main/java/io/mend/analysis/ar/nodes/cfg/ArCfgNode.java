/*
 * Base contract for control-flow nodes: records dying variable names and answers membership
 * queries.
 */
package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;

import java.util.Set;

public interface ArCfgNode extends ArNode {

  void setDyingVars(Set<String> identifiers);

  boolean isDyingVar(String name);

}
