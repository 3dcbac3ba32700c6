/*
 * Serializable carrier of a settable SymtabKind that may read back as null.
 */
package io.mend.analysis.ar.nodes;

import java.io.Serializable;

public interface ISymtabKindCarrier extends Serializable {
  SymtabKind getSymtabKindOrNull();

  void setSymtabKind(SymtabKind symtabKind);
}
