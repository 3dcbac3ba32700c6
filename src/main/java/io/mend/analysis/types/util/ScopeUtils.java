package io.mend.analysis.types.util;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ScopeUtils {
  /**
   * Returns the innermost enclosing type that declares the identifier, or null if none does; the
   * this keyword resolves to a non-static method or a constructor itself.
   */
  public static ArType calculateScope(
      ArType usingScope,
      String identifierName,
      boolean directlyContainedTypesOfClassAreAccessibleWOThisPrefix,
      Map<ArType, TypeInfoCache> typeInfoCacheForScopes) {
    // Check, if it is a this keyword.
    if (Objects.equals(identifierName, usingScope.getLanguage().getThisKeywordOrNull())) {
      // In a static method, the containing types are searched instead.
      if (usingScope instanceof ArMethod arMethod) {
        // Static non-constructor methods fall through to the parent search, since they have no own
        // receiver.
        if (!arMethod.isStatic() || arMethod.isConstructor()) {
          // if it is a normal (or constructor) method then this should be searched.
          return usingScope;
        }
      }
    }

    // Check, if it is a temp variable name.
    if (ArType.isTempVarName(identifierName)) {
      // Temporary variables always belong to the scope in which they are used.
      return usingScope;
    }

    // a temp variable to be used as return variable is also assumed to be searched in the
    // usingScope.
    if ("_ws_tmp_var_:ret".equals(identifierName)) {
      // This check must stay before the general temp-name check, which would otherwise return null
      // for it.
      return usingScope;
    }

    // Other temp names are not searched.
    if (ArType.isTempName(identifierName)) {
      return null; // not found
    }

    // Now iterate up all parents:
    for (ArType currentType = usingScope; currentType != null; currentType = currentType.getContainingType()) {

      ArType finalCurrentType = currentType;
      // Lookups per type are cached in the caller-supplied map so repeated resolutions avoid
      // rebuilding the name sets.
      TypeInfoCache typeInfoCache =
          typeInfoCacheForScopes.computeIfAbsent(currentType, x -> TypeInfoCache.mk(finalCurrentType));

      // Check if the searched name is a child type.
      if (currentType instanceof ArClass
          && !directlyContainedTypesOfClassAreAccessibleWOThisPrefix) {
        // Types directly contained in a class are then only accessible with a this prefix.
      } else {
        // Only reached for non-class scopes, or for classes when nested types are accessible
        // without the receiver prefix.
        if (typeInfoCache.directlyContainedArTypeNames().contains(identifierName)) {
          return currentType;
        }
      }

      if (typeInfoCache.scopeNames().contains(identifierName)) {
        return currentType;
      }

      // check if the name equals to one of the args.
      if (typeInfoCache.parameters().contains(identifierName)) {
        return currentType;
      }
    }
    // The identifier was not found.
    return null;
  }

  /**
   * Unlike calculateScope, returns every enclosing type that knows the name, ordered from
   * innermost outward.
   */
  public static <V extends Serializable> List<ArType> getScopes(
      ArType arType, String identifierName, AnalysisState<V> state) {

    // Startup helper variables skip the shortcut and are searched through all parent types
    // instead.
    if (!isStartupHelperMethodVariable(arType.getArFileOrNull(), identifierName)
        && (ArType.isTempVarName(identifierName)
            || "_ws_tmp_var_:ret".equals(identifierName)
            || isParameter(arType, identifierName))) {
      return List.of(arType);
    }

    List<ArType> result = new LinkedList<>();

    // Search all parent types.
    for (ArType currentType = arType; currentType != null; currentType = currentType.getContainingType()) {
      // If there is a mapping, then add the type.
      if (!state.getMappings(currentType, identifierName).isEmpty()) {
        result.add(currentType);
      } else if (
      // If the name is in scope or declared in the current type
      currentType.isInScope(identifierName, arType) || currentType.getDeclarationNames().contains(identifierName)) {
        result.add(currentType);
      } else {
        // check if the name equals to one of the args.
        if (isParameter(currentType, identifierName)) {
          result.add(currentType);
        }
      }
    }

    return result;
  }

  public static boolean isStartupHelperMethodVariable(ArFile arFileOrNull, String varName) {
    return arFileOrNull != null && arFileOrNull.isStartupHelperMethodVariable(varName);
  }

  private static boolean isParameter(ArType arType, String identifierName) {
    return arType instanceof ArMethod arMethod && arMethod.getParameters().contains(identifierName);
  }

  public record TypeInfoCache(
      Set<String> scopeNames, Set<String> parameters, Set<String> directlyContainedArTypeNames) {
    public static TypeInfoCache mk(ArType arType) {
      // Copies are taken so the cached sets are immutable snapshots of the type at creation time.
      Set<String> scopeNames = Set.copyOf(arType.getScopeNames());
      Set<String> parameters =
          (arType instanceof ArMethod arMethod) ? Set.copyOf(arMethod.getParameters()) : Set.of();
      // Set.copyOf throws on a null element or name, so every directly contained type must have a
      // name.
      Set<String> directlyContainedArTypeNames =
          Set.copyOf(
              arType.getDirectlyContainedArTypes().stream().map(ArType::getName).toList());
      return new TypeInfoCache(scopeNames, parameters, directlyContainedArTypeNames);
    }
  }
}
