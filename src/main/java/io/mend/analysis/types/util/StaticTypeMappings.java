package io.mend.analysis.types.util;

import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.utils.Configuration;
import io.mend.core.externaltypeinfo.ITypeInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * To provide static guesses on type mappings, simple names are mapped to fully qualified names.
 */
public class StaticTypeMappings {

  /**
   * Values are insertion-ordered sets, so resolution results keep registration order; the sets
   * themselves are not thread-safe.
   */
  private final ConcurrentHashMap<String, Set<String>> localMappings = new ConcurrentHashMap<>();

  private final List<String> starImportPrefixes = new ArrayList<>();
  private final List<String> staticStarImportPrefixes = new ArrayList<>();
  private final IProjectContext projectContext;

  public StaticTypeMappings(IProjectContext projectContext) {
    this.projectContext = projectContext;
  }

  /** Returns `true` if there are no type mappings. */
  public boolean isEmpty() {
    return localMappings.isEmpty();
  }

  /**
   * Registers a new type mapping.
   *
   * @param simpleName A name. For example: "Clazz".
   * @param fqns Fully qualified names. For example: ["com.example.factories.Clazz",
   *     "com.example.entities.Clazz"].
   */
  public void addTypeMappings(String simpleName, Set<String> fqns) {
    // Repeated registrations for the same name merge their names instead of replacing them.
    localMappings.computeIfAbsent(simpleName, x -> new LinkedHashSet<>()).addAll(fqns);
  }

  /**
   * Resolves name to one or multiple possible targets FQNs.
   *
   * @param name A simple identifier, for example "Clazz".
   * @return FQNs. For example: ["com.example.factories.Clazz", "com.example.entities.Clazz"].
   */
  public Set<String> resolveOrNull(String name, boolean onlyStaticForStarImportImports) {
    // Temporary names never resolve to types.
    if (ArType.isTempName(name)) {
      return null;
    }
    return resolveLocallyOrNull(name, false, onlyStaticForStarImportImports);
  }

  /**
   * Resolves name within the current file. If unsuccessful, the call can optionally fall back to
   * star imports.
   *
   * @param name A simple identifier, for example "Clazz".
   * @return FQNs, or null if none are found.
   */
  public Set<String> resolveLocallyOrNull(
      String name, boolean skipStarImports, boolean onlyStaticForStarImports) {
    Set<String> candidateOrNull = localMappings.get(name);
    // A local mapping always wins over star imports; when star imports are skipped, a missing
    // mapping returns null.
    if (null != candidateOrNull || skipStarImports) {
      return candidateOrNull;
    }

    // With filtering on, star-import guesses are kept only if external type info confirms them;
    // with it off, every prefix is guessed.
    if (Configuration.getInstance().isFilterByExternalTypeInfoWhenStaticallyResolvingTypes()) {
      if (!onlyStaticForStarImports && null != starImportPrefixes && !starImportPrefixes.isEmpty()) {
        // For example, prefixes "a.b" and "c" with name "X" give "a.b.X" and "c.X".
        Set<String> result =
            starImportPrefixes.stream()
                .map(pfix -> pfix + "." + name)
                .collect(Collectors.toUnmodifiableSet());

        Set<String> filteredByExternalTypeInfo =
            result.stream()
                .filter(fqn -> projectContext.getExternalTypeInfo().isPresent(fqn))
                .collect(Collectors.toUnmodifiableSet());

        // If no plain star-import candidate is confirmed, the static star imports are tried next.
        if (!filteredByExternalTypeInfo.isEmpty()) {
          return filteredByExternalTypeInfo;
        }
      }

      if (null != staticStarImportPrefixes && !staticStarImportPrefixes.isEmpty()) {
        Set<String> result =
            staticStarImportPrefixes.stream()
                .flatMap(
                    pfix -> {
                      List<? extends ITypeInfo> typeInfos =
                          projectContext.getExternalTypeInfo().mkTypeInfos(pfix);
                      // One matching static field or method on any type info for the prefix is
                      // enough to produce the candidate for that prefix.
                      for (ITypeInfo typeInfo : typeInfos) {
                        if (typeInfo.getFields().stream()
                            .anyMatch(f -> f.isStatic() && name.equals(f.getName()))) {
                          return Stream.of(pfix + "." + name);
                        } else if (typeInfo.getMethods().stream()
                            .anyMatch(m -> m.isStatic() && name.equals(m.getName()))) {
                          return Stream.of(pfix + "." + name);
                        }
                      }
                      return Stream.of();
                    })
                .collect(Collectors.toUnmodifiableSet());

        if (!result.isEmpty()) {
          return result;
        }
      }

    } else {
      // Unfiltered mode joins both prefix lists into one ordered set, with plain star imports
      // first.
      LinkedHashSet<String> accu = new LinkedHashSet<>();

      if (!onlyStaticForStarImports && null != starImportPrefixes && !starImportPrefixes.isEmpty()) {
        starImportPrefixes.stream().map(pfix -> pfix + "." + name).forEach(accu::add);
      }

      if (null != staticStarImportPrefixes && !staticStarImportPrefixes.isEmpty()) {
        staticStarImportPrefixes.stream().map(pfix -> pfix + "." + name).forEach(accu::add);
      }

      if (!accu.isEmpty()) {
        return accu;
      }
    }

    // Null, never an empty set, signals that nothing was resolved.
    return null;
  }
}
