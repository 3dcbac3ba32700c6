/*
 * Keeps a map from identifier names to abstract Values for constant evaluation. Entries are set
 * with addValue or setTop, read with getValueOrNull, and merged from another state with join,
 * which widens entries in place and reports whether anything changed. getClone gives a separate
 * map over the same Value objects, and equals and hashCode compare map contents only.
 */
package io.mend.analysis.constant.evaluation;

import io.mend.analysis.constant.evaluation.value.Value;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConstantEvaluationState {
    private final Map<String, Value> nameToValue = new HashMap<>();

    /**
     * Returns false and leaves the map untouched only when the name already maps to an equal
     * value; a missing or different entry is overwritten and true is returned.
     */
    public boolean addValue(String name, Value value) {
        if (nameToValue.containsKey(name) && nameToValue.get(name).equals(value)) {
            return false;
        }

        nameToValue.put(name, value);
        return true;
    }

    /**
     * HashMap.keySet is a live view, so later additions appear in it and removing a key through it
     * removes that entry.
     */
    public Set<String> getIdentifiers() {
        return nameToValue.keySet();
    }

    public void setTop(String name) {
        nameToValue.put(name, Value.top);
    }

    public Value getValueOrNull(String name) {
        return nameToValue.get(name);
    }

    /**
     * Copies entries into a fresh map, so adding to the clone leaves this state unchanged, but the
     * Value objects themselves are shared, not copied.
     */
    public ConstantEvaluationState getClone() {
        var clone = new ConstantEvaluationState();
        for (var entry : nameToValue.entrySet()) {
            clone.nameToValue.put(entry.getKey(), entry.getValue());
        }

        return clone;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ConstantEvaluationState otherState) {
            if (nameToValue.size() != otherState.nameToValue.size()) {
                return false;
            }
            return nameToValue.equals(otherState.nameToValue);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return nameToValue.hashCode();
    }

    /**
     * Keys present only in this state are kept as they are. The result is true when any entry was
     * added or widened. Example: here x=[1,1], other x=[3,3]; IntegerValue.join gives [1,3], so x
     * is replaced and true is returned.
     */
    public boolean join(ConstantEvaluationState state) {
        boolean changed = false;
        for (var entry : state.nameToValue.entrySet()) {
            if (!nameToValue.containsKey(entry.getKey())) {
                nameToValue.put(entry.getKey(), entry.getValue());
                changed = true;
            } else {
                // A top on the incoming side always wins; it counts as a change only if the old
                // entry was not already top.
                if (entry.getValue().equals(Value.top)) {
                    changed |= !nameToValue.get(entry.getKey()).equals(Value.top);
                    nameToValue.put(entry.getKey(), Value.top);
                } else {
                    var oldValue = nameToValue.get(entry.getKey());
                    // Values of different kinds have no common abstraction, so they join to top;
                    // otherwise the receiver's join is used.
                    var newValue = oldValue.getClass() != entry.getValue().getClass()
                            ? Value.top
                            : oldValue.join(entry.getValue());
                    if (!oldValue.equals(newValue)) {
                        nameToValue.put(entry.getKey(), newValue);
                        changed = true;
                    }
                }
            }
        }

        return changed;
    }
}
