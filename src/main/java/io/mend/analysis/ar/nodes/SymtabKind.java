/*
 * Kinds of symbol a lookup expects, with checks of what each kind admits and a filter that drops
 * candidate types that cannot match.
 */
package io.mend.analysis.ar.nodes;

import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.Set;

public enum SymtabKind {
  FIELD_OR_VAR,
  METHOD,
  TYPE,
  FIELD_OR_VAR_OR_TYPE,
  JS_TYPE,
  ;

  /**
   * Use this method to remove all {@link ArType types} not matching the current {@link SymtabKind}.
   *
   * @param baseSet the set that will be modified.
   */
  public void keepOnlyMatchingElements(final Set<ArType> baseSet) {
    // The set is changed in place: FIELD_OR_VAR removes every type, METHOD keeps only ArMethod,
    // TYPE and FIELD_OR_VAR_OR_TYPE keep only ArClass, and JS_TYPE keeps all of them.
    baseSet.removeIf(
      arType -> {
        final boolean remove;
        switch (this) {
          case FIELD_OR_VAR:
            remove = true;
            break;
          case METHOD:
            remove = !(arType instanceof ArMethod);
            break;
          case TYPE:
          case FIELD_OR_VAR_OR_TYPE:
            remove = !(arType instanceof ArClass);
            break;
          case JS_TYPE:
            remove = false;
            break;
          default:
            // Reached only if a constant has no case here.
            throw new IncompatibleClassChangeError();
        }
        return remove;
      }
    );
  }

  public boolean allowsFields() {
    return this == SymtabKind.FIELD_OR_VAR || this == SymtabKind.FIELD_OR_VAR_OR_TYPE;
  }

  /**
   * In these static checks a null kind admits types, fields and methods alike; for non-null kinds
   * the instance allowsFields gives the same answer as the static one.
   */
  public static boolean allowsTypes(final SymtabKind symtabKindOrNull) {
    return null == symtabKindOrNull || TYPE == symtabKindOrNull || FIELD_OR_VAR_OR_TYPE == symtabKindOrNull || JS_TYPE == symtabKindOrNull;
  }

  public static boolean allowsFields(final SymtabKind symtabKindOrNull) {
    return null == symtabKindOrNull || FIELD_OR_VAR == symtabKindOrNull || FIELD_OR_VAR_OR_TYPE == symtabKindOrNull;
  }

  public static boolean allowsMethods(final SymtabKind symtabKindOrNull) {
    return null == symtabKindOrNull || METHOD == symtabKindOrNull;
  }
}
