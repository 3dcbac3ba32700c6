/*
 * Defines a state with a bottom marker and value sets keyed by scope type and variable name,
 * offering counts, plain and scope-resolved lookups, set, add and remove operations, joining and
 * canonified copying.
 */
package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

public interface AnalysisState<V extends Serializable> extends Serializable {

    AnalysisState<V> clone();

    boolean isBottom();

    int mkVariableCount();

    int mkValueCount();

    Set<ArType> getMappingTypes();

    Map<String, Set<V>> getMappings(ArType scope);

    Set<V> getMappings(ArType scope, String name);

    Set<V> resolveMappings(ArType usingScope, String name);

    AnalysisState<V> newBottomState();

    String toJsonString();

    AnalysisState<V> mkDeeplyCanonifiedUnmodifiableCopy(UnsynchronizedAnalysisStateCanonifier canonifier);

    void setMappings(ArType scope, String name, Set<V> values);

    boolean addMappings(ArType scope, String name, Set<V> values);

    void keepOnlyMappings(BiPredicate<ArType, String> shouldKeep);

    void removeMappings(ArType type);

    void removeMappings(ArType type, String name);

    void removeMappings(ArType type, String name, Set<V> toRemove);

    void removeMappingsTo(V valueToRemove);

    /**
     * Merges the other state's values into this one; the standard implementation ignores a bottom
     * argument.
     */
    void join(AnalysisState<V> other);
}
