/*
 * Presents another analysis state read-only until the first write, then swaps in a private clone
 * of it. Every query delegates to the current wrapped state. Each mutator first calls
 * cloneIfNeeded, which replaces the wrapped reference with its clone once and records that in
 * hasBeenCloned, so later writes and reads reach that clone. Removal methods clone only when the
 * base actually holds something to remove, and join clones only for a non-bottom argument.
 */
package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * Wraps another {@link AnalysisState} instance and, if it is about to be
 * modified, transparently {@link AnalysisState#clone()}s the wrapped state and
 * thereby makes it modifiable.
 *
 * @param <V> the data type
 */
public class CopyOnWriteAnalysisState<V extends Serializable> implements AnalysisState<V> {
    private AnalysisState<V> wrapped;
    /**
     * Set once by cloneIfNeeded and never reset, so each wrapper clones its base at most once.
     */
    private boolean hasBeenCloned;

    /**
     * Returns an existing wrapper unchanged instead of nesting a second one, so callers passing
     * the same wrapper share its clone state: a write through either clones once and is seen by
     * both.
     */
    public static <V extends Serializable> CopyOnWriteAnalysisState<V> mk(AnalysisState<V> base) {
        return (base instanceof CopyOnWriteAnalysisState ? (CopyOnWriteAnalysisState<V>) base : new CopyOnWriteAnalysisState<>(base));
    }

    private CopyOnWriteAnalysisState(AnalysisState<V> base) {
        wrapped = base;
    }

    /**
     * Returns the base before the first write and the private clone afterwards.
     */
    public AnalysisState<V> getWrapped() {
        return wrapped;
    }

    @Override
    public AnalysisState<V> clone() {
        // Always throws a RuntimeException whose cause names this class, so code that clones
        // states must not be handed a wrapper.
        throw new RuntimeException(new CloneNotSupportedException(getClass().getSimpleName() + " cannot be cloned"));
    }

    @Override
    public boolean isBottom() {
        return wrapped.isBottom();
    }

    @Override
    public int mkVariableCount() {
        return wrapped.mkVariableCount();
    }

    @Override
    public int mkValueCount() {
        return wrapped.mkValueCount();
    }

    @Override
    public Set<ArType> getMappingTypes() {
        return wrapped.getMappingTypes();
    }

    @Override
    public Map<String, Set<V>> getMappings(ArType scope) {
        return wrapped.getMappings(scope);
    }

    @Override
    public Set<V> getMappings(ArType scope, String varName) {
        return wrapped.getMappings(scope, varName);
    }

    @Override
    public Set<V> resolveMappings(ArType scope, String varName) {
        return wrapped.resolveMappings(scope, varName);
    }

    @Override
    public AnalysisState<V> newBottomState() {
        return wrapped.newBottomState();
    }

    @Override
    public String toJsonString() {
        return wrapped.toJsonString();
    }

    @Override
    public AnalysisState<V> mkDeeplyCanonifiedUnmodifiableCopy(UnsynchronizedAnalysisStateCanonifier canonifier) {
        return wrapped.mkDeeplyCanonifiedUnmodifiableCopy(canonifier);
    }

    @Override
    public void setMappings(ArType scope, String varName, Set<V> values) {
        cloneIfNeeded();
        wrapped.setMappings(scope, varName, values);
    }

    @Override
    public boolean addMappings(ArType scope, String varName, Set<V> values) {
        cloneIfNeeded();
        return wrapped.addMappings(scope, varName, values);
    }

    @Override
    public void keepOnlyMappings(BiPredicate<ArType, String> shouldKeep) {
        cloneIfNeeded();
        wrapped.keepOnlyMappings(shouldKeep);
    }

    @Override
    public void removeMappings(ArType scope) {
        // Clones only if the scope is present; when it is absent, the call goes to the uncloned
        // base, which holds nothing for that scope.
        if (!hasBeenCloned && wrapped.getMappingTypes().contains(scope)) {
            cloneIfNeeded();
        }
        wrapped.removeMappings(scope);
    }

    @Override
    public void removeMappings(ArType scope, String varName) {
        // Clones only when the variable currently has mappings in the given scope.
        if (!hasBeenCloned && !wrapped.getMappings(scope, varName).isEmpty()) {
            cloneIfNeeded();
        }
        wrapped.removeMappings(scope, varName);
    }

    @Override
    public void removeMappings(ArType scope, String varName, Set<V> values) {
        // The check ignores which values are passed, so this overload clones whenever the variable
        // has any mapping, even if none of the given values is among them.
        if (!hasBeenCloned && !wrapped.getMappings(scope, varName).isEmpty()) {
            cloneIfNeeded();
        }
        wrapped.removeMappings(scope, varName, values);
    }

    @Override
    public void removeMappingsTo(V value) {
        cloneIfNeeded();
        wrapped.removeMappingsTo(value);
    }

    @Override
    public void join(AnalysisState<V> other) {
        // Joining a bottom state skips both the clone and the join, leaving the wrapped state
        // untouched.
        if (!other.isBottom()) {
            cloneIfNeeded();
            wrapped.join(other);
        }
    }

    /**
     * Must run before every write to wrapped; the clone replaces the reference in place, so
     * getWrapped and all later calls see it.
     */
    private void cloneIfNeeded() {
        if (!hasBeenCloned) {
            wrapped = wrapped.clone();
            hasBeenCloned = true;
        }
    }
}
