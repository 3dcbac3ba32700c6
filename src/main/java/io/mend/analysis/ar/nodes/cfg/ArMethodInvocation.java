package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;

import java.util.List;

/**
 * Method invocations.
 */
public interface ArMethodInvocation extends ArInvocation {

  ArNode getTarget();

  String getMethodNameOrNull();

  String getExtendedMethodNameOrMethodNameOrNull();

  List<ArNode> getArguments();

  List<String> getNamedParameters();

  boolean isConstructorInvocation();

  void setTargetAndMethodNameOrNull(ArIdentifier newTarget, String newMethodNameOrNull);

  /**
   * Index of the named argument; a boxed Integer, so it may be null.
   */
  Integer getIndexOfArg(String name);

  List<Integer> getAllIndicesOfArg(String name);

  /**
   * Note that we only check for {@link #isConstructorInvocation()} here,
   * but do not check for the name of the called method.
   *
   * @return Type arguments in order of appearance on the class-level of the called
   *         constructor or null if not specified.
   */
  default List<String> getClassLevelTypeArgumentsOrNull() {
    // The assert flags a misuse when assertions are on; the following check still returns null in
    // production.
    assert isConstructorInvocation();
    if (!isConstructorInvocation()) {
      return null;
    }
    List<String> typeArgumentsOrNull = getTypeArgumentsOrNull();
    if (null == typeArgumentsOrNull) return null;
    // A null entry separates class-level from further type arguments, e.g. [A, B, null, C] gives
    // [A, B].
    int nullIdx = typeArgumentsOrNull.indexOf(null);
    // No separator means every type argument belongs to the class level.
    if (-1 == nullIdx) return typeArgumentsOrNull;
    // A view backed by the full list, not a copy.
    return typeArgumentsOrNull.subList(0, nullIdx);
  }

  /**
   * For a constructor invocation, the class-level type arguments come first,
   * separated from any following type arguments by a null entry.
   * 
   * @return Type arguments in order of appearance, or null if not specified.
   * @see #getClassLevelTypeArgumentsOrNull()
   */
  List<String> getTypeArgumentsOrNull();

  boolean isMethodNameInternal();

  boolean getNormalizeLiteralArguments();

}
