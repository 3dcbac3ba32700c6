/*
 * Computes closure variables for a type and its nested declarations, top-down. For each type with
 * a containing type, it gathers the non-literal data instances read in that type's statements and
 * keeps those whose name is known to the container, either from the container's scope names,
 * parameters and own-scope assignments, or from the container's closure variables. Instances
 * scoped to the type itself are dropped. Read sets are memoized per node in the cache, which set
 * empties once the whole tree is done.
 */
package io.mend.analysis.ar.parser.astSetters;

import io.mend.analysis.DebugHelper;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.DataVariable;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.util.SoftCache;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ClosureVariablesSetter {

    protected final SoftCache<ArNode, Set<DataInstance>> cache = new SoftCache<>();

    /**
     * Clearing only after the full walk lets nested types reuse cached read sets during one run,
     * without keeping stale sets for the next.
     */
    public void set(ArType t) {
        setClosureVars(t);
        cache.clear();
    }

    private void setClosureVars(ArType type) {
        Set<DataInstance> closureVariables = getClosureVariables(type);
        // Sorting gives the check a stable order, independent of HashSet iteration order.
        DebugHelper.determinismCheck(
                "setClosureVars: {} {}",
                type,
                closureVariables.stream().sorted(mkDataInstanceComparator()).toList());
        // The type gets its set before recursing, so a nested type that names this one as its
        // container can read the finished closure set of this type.
        type.setClosureVariables(closureVariables);
        List<ArType> directlyContainedTypes = type.getDeclarations();
        directlyContainedTypes.forEach(this::setClosureVars);
    }

    /**
     * Orders by name, then object (null first), then scope id, then literal flag, with false
     * before true. For example, equal names and objects with scope ids 3 and 5 give 3 - 5 = -2, so
     * the id 3 instance sorts first.
     */
    private Comparator<DataInstance> mkDataInstanceComparator() {
        return (di1, di2) -> {
            DataVariable d1 = di1.getData();
            DataVariable d2 = di2.getData();
            int cmp = compareStringsOrNull(d1.name(), d2.name());
            if (0 != cmp) {
                return cmp;
            }
            cmp = compareStringsOrNull(d1.object(), d2.object());
            if (0 != cmp) {
                return cmp;
            }
            cmp = di1.getScopeId() - di2.getScopeId();
            if (0 != cmp) {
                return cmp;
            }
            cmp = Boolean.compare(di1.isLiteral(), di2.isLiteral());
            if (0 != cmp) {
                return cmp;
            }
            return 0;
        };
    }

    private static int compareStringsOrNull(final String s1OrNull, final String s2OrNull) {
        // Reference equality covers the case where both are null, so a null sorts before any
        // non-null string.
        if (s1OrNull == s2OrNull) {
            return 0;
        }
        if (null == s1OrNull) {
            return -1;
        }
        if (null == s2OrNull) {
            return 1;
        }
        return s1OrNull.compareTo(s2OrNull);
    }

    /**
     * Collects the data instances read within the type that are not scoped to the type itself and whose names are
     * either in the scope of the containing type or among its closure variables.
     */
    private Set<DataInstance> getClosureVariables(final ArType type) {
        final var containingType = type.getContainingType();
        // Top-level types have no container, so nothing is a closure variable for them.
        if (null == containingType) {
            return Set.of();
        }
        final var containerTypeScopeNames = new HashSet<String>();
        addScopeNames(containingType, containerTypeScopeNames);
        // Including the container's own closure names lets a name pass down several levels. If x
        // is in an outer method's scope, a class inside it gets x as a closure variable, and a
        // method inside that class matches x through the class's closure names.
        containerTypeScopeNames
                .addAll(
                        containingType
                                .getClosureVariables()
                                .stream()
                                .map(DataInstance::getName)
                                .collect(Collectors.toUnmodifiableSet())
                );

        final var occurringDataInstances = computeAllDataInstance(type);
        final var r = new HashSet<DataInstance>();
        for (final var dataInstance : occurringDataInstances) {
            // Instances scoped to this type are its own locals and are never closures.
            if (dataInstance.getScopeId() == type.getId()) {
                continue;
            }
            // Matching is by name only, so any instance, whatever its scope, is kept if its name
            // is known to the container.
            if (containerTypeScopeNames.contains(dataInstance.getData().name())) {
                r.add(dataInstance);
            }
        }
        return r;
    }

    private void addScopeNames(final ArType arType, final Set<String> accu) {
        accu.addAll(arType.getScopeNames());
        if (arType instanceof ArMethod arMethod) {
            accu.addAll(arMethod
                    .getAllParameters()
                    .stream()
                    .map(DataInstance::getName)
                    .collect(Collectors.toSet()));
        }
        // Only direct statements are checked, and only assignments to a plain identifier whose
        // scope is this same type count.
        for (final var stmt : arType.getStatements()) {
            if (stmt instanceof ArAssignment assignment) {
                if (assignment.getLhs() instanceof ArIdentifier ident) {
                    if (arType == ident.getScopeOrNull()) {
                        accu.add(ident.getName());
                    }
                }
            }
        }
        // Temporary variable names are dropped after all sources are merged, so none reach the
        // name filter.
        accu.removeIf(ArType::isTempVarName);
    }

    private Set<DataInstance> computeAllDataInstance(final ArNode arNode) {
        // A cached set is returned as is, so callers share it and must not modify it.
        final Set<DataInstance> identifiers = cache.getOrNull(arNode);
        if (null != identifiers) {
            return identifiers;
        }
        final Set<DataInstance> dataInstances = computeAllDataInstances_noCache(arNode);
        cache.put(arNode, dataInstances);
        return dataInstances;
    }

    /**
     * Collects reads from every statement of the node's type, as given by mkStatements, dropping
     * literal instances.
     */
    private Set<DataInstance> computeAllDataInstances_noCache(final ArNode root) {
        final Set<DataInstance> result = new HashSet<>();
        final List<ArNode> statements = mkStatements(root);
        for (final var currentNode : statements) {
            final Set<DataInstance> currentIdsAndMemberNames = currentNode.getReadDataInstances(false);
            for (final var candidate : currentIdsAndMemberNames) {
                if (!candidate.isLiteral()) {
                    result.add(candidate);
                }
            }
        }
        return result;
    }

    private static List<ArNode> mkStatements(final ArNode root) {
        final ArType arType;
        // A non-type node falls back to its containing type's statements, and no containing type
        // gives an empty list.
        if (root instanceof ArType asType) {
            arType = asType;
        } else {
            arType = root.getContainingType();
        }
        return null == arType
                ? List.of()
                : arType.getStatements();
    }
}
