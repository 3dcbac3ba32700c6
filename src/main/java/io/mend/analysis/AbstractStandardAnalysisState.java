/*
 * Stores an analysis state as a map from scope type to variable name to a set of values, together
 * with a bottom flag and a lazily computed hash code. Mutators that change the maps mark the
 * cached hash dirty and clear the bottom flag, so hashCode recomputes only after a change. Sets
 * that are CanonifiedSet instances are stored by reference and replaced by a private HashSet copy
 * before any in-place change; other incoming sets are copied on entry. clone and
 * mkDeeplyCanonifiedUnmodifiableCopy both start from the subclass's newBottomState and fill it
 * from this state.
 */
package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.types.util.ScopeUtils;
import io.mend.core.util.CanonifiedSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * The idea of this class is to provide a nested dictionary structure that maps types to variable names to values.
 */
public abstract class AbstractStandardAnalysisState<V extends Serializable> implements Serializable, AnalysisState<V> {

    private static final long serialVersionUID = 7058960370212764950L;

    /**
     * Outer key is the scope type, inner key the variable name. The remove methods drop a name
     * whose values all go away and a scope whose name map becomes empty, and setMappings removes
     * the variable rather than storing an empty set.
     */
    protected Map<ArType, Map<String, Set<V>>> mappings = new HashMap<>();

    /**
     * Cleared by the mutators below, even by some calls that change nothing, such as addMappings
     * with an empty set; join leaves it alone when the other state is bottom.
     */
    protected boolean isBottom;

    /**
     * Set whenever the maps may have changed; hashCode recomputes from mappings only while this is
     * true, then resets it.
     */
    private boolean cachedHashCodeDirty = true;
    private int cachedHashCode;

    protected AbstractStandardAnalysisState(boolean isBottom) {
        this.isBottom = isBottom;
    }

    @Override
    public AbstractStandardAnalysisState<V> clone() {
        // Copying through join means a bottom original gives a bottom clone, because join returns
        // early on a bottom argument; otherwise non-canonified sets are copied and CanonifiedSet
        // instances are shared.
        AbstractStandardAnalysisState<V> cloned = newBottomState();
        cloned.join(this);
        return cloned;
    }

    @Override
    public abstract AbstractStandardAnalysisState<V> newBottomState();

    @Override
    public boolean isBottom() {
        return isBottom;
    }

    @Override
    public int mkVariableCount() {
        // Counts (scope, name) pairs, not distinct names: x in scope A and x in scope B count as
        // 2.
        int result = 0;
        for (Map<String, Set<V>> value : mappings.values()) {
            result += value.size();
        }
        return result;
    }

    @Override
    public int mkValueCount() {
        // Sums set sizes over all pairs, so a value held by several variables counts once per
        // variable: A{x:{1,2}} and B{x:{1}} give 3.
        return mappings
                .values()
                .stream()
                .flatMap(m -> m.values().stream())
                .mapToInt(Set::size)
                .sum();
    }

    @Override
    public Set<V> getMappings(ArType scope, String name) {
        Map<String, Set<V>> scopeMappings = mappings.get(scope);
        if (scopeMappings != null) {
            // An empty or missing set comes back as the immutable Set.of() instead of a wrapper,
            // so the result is unmodifiable in every case.
            Set<V> mappedValues = scopeMappings.getOrDefault(name, Set.of());
            if (!mappedValues.isEmpty()) {
                return Collections.unmodifiableSet(mappedValues);
            }
        }
        return Set.of();
    }

    @Override
    public Map<String, Set<V>> getMappings(ArType scope) {
        // Returns the stored inner map itself, not a copy; an unknown scope gives an immutable
        // empty map.
        return mappings.getOrDefault(scope, Map.of());
    }

    @Override
    public Set<V> resolveMappings(ArType usingScope, String name) {
        // ScopeUtils.getScopes gives an ordered list of scopes; the first one holding any value
        // for the name wins, e.g. scopes [Inner, Outer] with x only in Outer return Outer's
        // values. A miss returns a new mutable empty set, a hit the unmodifiable view from
        // getMappings.
        List<ArType> scopes = ScopeUtils.getScopes(usingScope, name, this);
        if (scopes.isEmpty()) {
            return new HashSet<>();
        }

        for (ArType currentScope : scopes) {
            Set<V> values = getMappings(currentScope, name);
            if (!values.isEmpty()) {
                return values;
            }
        }

        return new HashSet<>();
    }

    @Override
    public Set<ArType> getMappingTypes() {
        return mappings.keySet();
    }

    /**
     * Checks if we have a mapping for the supplied variable in the supplied type
     */
    private boolean hasMapping(String typeName, String varName) {
        // Types are matched by getName, and only the first match in HashMap iteration order is
        // checked, so two types sharing a name can give different answers.
        Optional<ArType> first = mappings.keySet()
                .stream()
                .filter(t -> t.getName().equals(typeName))
                .findFirst();

        return first
                .filter(t -> !mappings
                        .getOrDefault(t, Collections.emptyMap())
                        .getOrDefault(varName, Collections.emptySet())
                        .isEmpty()
                ).isPresent();
    }

    @Override
    public AbstractStandardAnalysisState<V> mkDeeplyCanonifiedUnmodifiableCopy(UnsynchronizedAnalysisStateCanonifier canonifier) {
        AbstractStandardAnalysisState<V> result = newBottomState();
        // The flag is copied directly because filling result.mappings with put, unlike join or
        // addMappings, never touches isBottom.
        result.isBottom = this.isBottom;
        for (Map.Entry<ArType, Map<String, Set<V>>> e1 : mappings.entrySet()) {
            ArType scope = e1.getKey();
            Map<String, Set<V>> varToValuesMap = e1.getValue();
            Map<String, Set<V>> newMapForScope = new HashMap<>();
            for (Map.Entry<String, Set<V>> e2 : varToValuesMap.entrySet()) {
                final String varName = e2.getKey();
                final Set<V> values = e2.getValue();
                // Canonifying goes bottom up: each value set, then the rebuilt inner map holding
                // those sets, then the outer map, then the whole state, so each level is looked up
                // with already-canonified parts.
                final Set<V> canonifiedValues = canonifier.getSetCanonifier().get(values);
                newMapForScope.put(varName, canonifiedValues);
            }
            Map<String, Set<V>> canonifiedMapForScope = canonifier.getInnerMapCanonifier().get(newMapForScope);
            result.mappings.put(scope, canonifiedMapForScope);
        }
        final Map<ArType, Map<String, Set<V>>> canonifiedMappings = canonifier.getOuterMapCanonifier().get(result.mappings);
        result.mappings = canonifiedMappings;

        // The caller gets the object the state canonifier returns for result.
        final AbstractStandardAnalysisState<V> endResult = canonifier.getStateCanonifier().get(result);

        return endResult;
    }

    @Override
    public int hashCode() {
        // isBottom is left out of the hash; this stays consistent with equals, which also requires
        // equal mappings.
        if (cachedHashCodeDirty) {
            cachedHashCodeDirty = false;
            cachedHashCode = mappings.hashCode();
        }
        return cachedHashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Requires the exact same runtime class, so two subclasses with equal mappings are never
        // equal.
        if (o == null || getClass() != o.getClass())
            return false;
        AbstractStandardAnalysisState<?> that = (AbstractStandardAnalysisState<?>) o;
        return isBottom == that.isBottom && mappings.equals(that.mappings);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                (isBottom ? "BOTTOM" : "mappings=" + mappings) +
                '}';
    }

    @Override
    public String toJsonString() {
        // The placeholder is wrapped in double quotes so the result is still a valid JSON string
        // value.
        return "\"-no JSON available for states of class " + getClass().getName() + "-\"";
    }

    @Override
    public void removeMappingsTo(V valueToRemove) {
        cachedHashCodeDirty = true;
        // Names are collected first and removed afterwards, because removeMappings can delete
        // entries from the maps being iterated, which would make the HashMap iterators throw
        // ConcurrentModificationException.
        Map<ArType, Set<String>> toBeRemoved = new HashMap<>();
        for (Map.Entry<ArType, Map<String, Set<V>>> e : mappings.entrySet()) {
            final Map<String, Set<V>> varsMappings = e.getValue();
            if (null == varsMappings) {
                continue;
            }
            final ArType scope = e.getKey();
            for (final Map.Entry<String, Set<V>> mappingEntry : varsMappings.entrySet()) {
                final Set<V> valuesForName = mappingEntry.getValue();
                if (valuesForName.contains(valueToRemove)) {
                    toBeRemoved.computeIfAbsent(scope, x -> new HashSet<>()).add(mappingEntry.getKey());
                }
            }
        }
        toBeRemoved.entrySet()
                .stream()
                .forEach(e -> {
                    // Only valueToRemove is taken out, so x:{a,b} becomes x:{b}, while x:{a} loses
                    // its entry entirely.
                    e.getValue().forEach(name -> removeMappings(e.getKey(), name, Set.of(valueToRemove)));
                });
    }

    /**
     * Adds values to the dictionary if they are not already present.
     *
     * @param scope  the scope of the variable in the dictionary
     * @param name   the name of the variable in the dictionary
     * @param values the values to be added
     * @return true if anything changed as a result of this method
     */
    @Override
    public boolean addMappings(ArType scope, String name, Set<V> values) {
        cachedHashCodeDirty = true;
        isBottom = false;

        // An empty input still clears isBottom and marks the hash dirty but reports no change.
        if (values.isEmpty()) {
            return false;
        }

        Map<String, Set<V>> scopeMappings = mappings.computeIfAbsent(scope, x -> new HashMap<>());

        Set<V> varMappingsOrNull = scopeMappings.get(name);
        if (null == varMappingsOrNull) {
            // A CanonifiedSet is stored by reference; any other set is copied so later changes by
            // the caller cannot reach this state.
            if (values instanceof CanonifiedSet) {
                scopeMappings.put(name, values);
            } else {
                scopeMappings.put(name, new HashSet<>(values));
            }
            return true;
        }

        // If values is already contained nothing changes and false is returned, e.g. {1,2} plus
        // {2}. Otherwise a shared CanonifiedSet is first swapped for a private HashSet copy so the
        // union does not alter other holders of that set.
        if (!varMappingsOrNull.containsAll(values)) {
            if (varMappingsOrNull instanceof CanonifiedSet) {
                varMappingsOrNull = new HashSet<>(varMappingsOrNull);
                scopeMappings.put(name, varMappingsOrNull);
            }
            varMappingsOrNull.addAll(values);
            return true;
        }
        return false;
    }

    @Override
    public void join(AnalysisState<V> other) {
        if (other.isBottom()) {
            return;
        }

        cachedHashCodeDirty = true;
        isBottom = false;

        // Each variable is merged by the same rule as addMappings; a scope present in other with
        // an empty map still gets an empty inner map here.
        for (ArType scope : other.getMappingTypes()) {
            Map<String, Set<V>> otherScopeMappings = other.getMappings(scope);
            Map<String, Set<V>> thisScopeMappings = mappings.computeIfAbsent(scope, x -> new HashMap<>());
            for (Map.Entry<String, Set<V>> otherScopeMappingsEntry : otherScopeMappings.entrySet()) {
                final Set<V> otherValues = otherScopeMappingsEntry.getValue();
                final String varName = otherScopeMappingsEntry.getKey();
                Set<V> varMappingsOrNull = thisScopeMappings.get(varName);
                if (null == varMappingsOrNull) {
                    if (otherValues instanceof CanonifiedSet) {
                        thisScopeMappings.put(varName, otherValues);
                    } else {
                        thisScopeMappings.put(varName, new HashSet<>(otherValues));
                    }
                } else {
                    if (!varMappingsOrNull.containsAll(otherValues)) {
                        if (varMappingsOrNull instanceof CanonifiedSet) {
                            varMappingsOrNull = new HashSet<>(varMappingsOrNull);
                            thisScopeMappings.put(varName, varMappingsOrNull);
                        }
                        varMappingsOrNull.addAll(otherValues);
                    }
                }
            }
        }
    }

    @Override
    public void removeMappings(ArType type, String name, Set<V> toRemove) {
        cachedHashCodeDirty = true;
        isBottom = false;
        final Map<String, Set<V>> scopeMappings = mappings.get(type);
        if (null == scopeMappings) {
            return;
        }

        Set<V> nameMappings = scopeMappings.get(name);
        if (null == nameMappings) {
            return;
        }

        // When toRemove covers every current value, e.g. {a,b} minus {a,b,c}, the name is dropped
        // instead of leaving an empty set, and the scope goes too if it becomes empty.
        if (toRemove.containsAll(nameMappings)) {
            // the state should contain no mappings at the end, so we can remove the mappings entry
            scopeMappings.remove(name);
            if (scopeMappings.isEmpty()) {
                mappings.remove(type);
            }
            return;
        }
        // The overlap test avoids copying a shared CanonifiedSet when nothing would be removed:
        // {a,b} minus {c} leaves the set untouched.
        if (intersects(nameMappings, toRemove)) {
            if(nameMappings instanceof CanonifiedSet) {
                nameMappings = new HashSet<>(nameMappings);
                scopeMappings.put(name, nameMappings);
            }
            nameMappings.removeAll(toRemove);
        }
    }

    private static <V> boolean intersects(Set<V> s1, Set<V> s2) {
        // ensure s1.size() <= s2.size()
        if (s1.size() > s2.size()) {
            Set<V> tmp = s1;
            s1 = s2;
            s2 = tmp;
        }
        // Scanning the smaller set bounds the work by its size: sizes 2 and 100 need at most 2
        // lookups.
        for (V elem : s1) {
            if (s2.contains(elem)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeMappings(ArType type, String name) {
        // Returns before touching the dirty flag or isBottom when the name is absent, so a no-op
        // call leaves the state and its cached hash as they were.
        if (!mappings.getOrDefault(type, Collections.emptyMap()).containsKey(name)) {
            return;
        }

        cachedHashCodeDirty = true;
        isBottom = false;
        Map<String, Set<V>> varNamesToValues = mappings.get(type);
        if (null == varNamesToValues) {
            return;
        }

        if (varNamesToValues.containsKey(name)) {
            varNamesToValues.remove(name);
            if (varNamesToValues.isEmpty()) {
                mappings.remove(type);
            }
        }
    }

    @Override
    public void removeMappings(ArType type) {
        // As in the two-argument form, an absent scope changes nothing, not even the flags.
        if (!mappings.containsKey(type)) {
            return;
        }

        cachedHashCodeDirty = true;
        isBottom = false;
        mappings.remove(type);
    }

    @Override
    public void keepOnlyMappings(BiPredicate<ArType, String> shouldKeep) {
        cachedHashCodeDirty = true;
        isBottom = false;

        // Iterates over snapshot lists because removeMappings deletes names, and possibly whole
        // scopes, from the live maps.
        for (Map.Entry<ArType, Map<String, Set<V>>> e : new ArrayList<>(mappings.entrySet())) {
            final ArType arType = e.getKey();
            for (final String name : new ArrayList<>(e.getValue().keySet())) {
                if (!shouldKeep.test(arType, name)) {
                    removeMappings(arType, name);
                }
            }
        }
    }

    @Override
    public void setMappings(ArType scope, String name, Set<V> values) {
        // An empty set removes the variable instead of storing it, so lookups then find no entry.
        if (values.isEmpty()) {
            removeMappings(scope, name);
        } else {
            cachedHashCodeDirty = true;
            isBottom = false;

            // Replaces rather than merges the previous values; non-canonified input is copied as
            // in addMappings.
            if (!(values instanceof CanonifiedSet)) {
                values = new HashSet<>(values);
            }
            mappings.computeIfAbsent(scope, x -> new HashMap<>()).put(name, values);
        }
    }
}
