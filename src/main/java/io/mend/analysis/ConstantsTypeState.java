/*
 * Collects constant values per type scope and constant name in concurrent maps, so values can be
 * added from several threads, and reports size statistics over all scopes.
 */
package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConstantsTypeState {

    private final Map<ArType, Map<String, Set<TypeAnalysisValue>>> typeMap;

    public ConstantsTypeState() {
        this.typeMap = new ConcurrentHashMap<>();
    }

    public int getScopeSize() {
        return typeMap.size();
    }

    public int getVariableSize() {
        return typeMap.values().stream().mapToInt(Map::size).sum();
    }

    public int getValueSize() {
        return typeMap.values().stream().mapToInt(m -> m.values().stream().mapToInt(Set::size).sum()).sum();
    }

    /**
     * Counts names whose value set is empty; addConstantValues never creates such a set itself.
     */
    public int getEmptyValuesSize() {
        return typeMap.values().stream().mapToInt(m -> (int) m.values().stream().filter(Set::isEmpty).count()).sum();
    }

    /**
     * Unknown types yield an immutable empty map rather than null.
     */
    public Map<String, Set<TypeAnalysisValue>> getScopeMapping(ArType type) {
        return typeMap.getOrDefault(type, Map.of());
    }

    public Set<String> getConstantsNamesInScope(ArType type) {
        return getScopeMapping(type).keySet();
    }

    public Set<TypeAnalysisValue> getConstantsValuesInScope(ArType type, String name) {
        return getScopeMapping(type).getOrDefault(name, Set.of());
    }

    /**
     * Null or empty input is ignored, so no scope or name is created for it; otherwise the values
     * are merged into the existing set for that name.
     */
    public void addConstantValues(ArType type, String name, Set<TypeAnalysisValue> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        Map<String, Set<TypeAnalysisValue>> scopeMapping = typeMap.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
        scopeMapping.computeIfAbsent(name, k -> ConcurrentHashMap.newKeySet(2)).addAll(values);
    }
}
