/*
 * Named control-flow node carrying a symbol-table kind, an optional scope type and a
 * persistent-state flag. It can also look up one relevant assignment, whose cached result can be
 * cleared.
 */
package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ISymtabKindCarrier;
import io.mend.analysis.ar.nodes.type.ArType;

public interface ArIdentifier extends ArCfgNode, ISymtabKindCarrier {

  boolean isPersistentState();

  String getName();

  ArType getScopeOrNull();

  void setScope(ArType scope);

  void resetScope(ArType scope);

  ArAssignment determineUniqueRelevantAssignmentOrNull();

  void clearCachedUniqueRelevantAssignment();

}
