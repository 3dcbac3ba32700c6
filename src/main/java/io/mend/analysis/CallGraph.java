/*
 * Builds a call graph incrementally: addTarget links an invocation to a called type, stores the
 * analysis state it was reached from under that invocation's CallSite, and records the invocation
 * in a reverse index from type to callers. Targets that isolate parameters from arguments also
 * register an entry-state processor and a parameter-to-callback index map per invocation and type
 * id. Those two maps are transient, so after deserialization they are empty and their lookups
 * return null, while call sites, callers and types survive.
 */
package io.mend.analysis;

import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.util.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CallGraph<T extends Serializable> implements Serializable {
    private static final long serialVersionUID = 3495502273377887651L;
    private final List<ArType> entryTypes;
    /**
     * Starts with the entry types in their given order and grows with every target type added,
     * without duplicates.
     */
    private final Set<ArType> types;
    private final Map<ArInvocation, CallSite<T>> invocationToCallSites = new HashMap<>();
    /**
     * Keyed by invocation, then by the called type's id; a later isolating target with the same id
     * for the same invocation replaces the earlier entry.
     */
    private transient Map<ArInvocation, Map<Integer, IEntryStateProcessor>> isolatingCalls = new HashMap<>();
    private transient Map<ArInvocation, Map<Integer, Map<Integer,Integer>>> isolatingTargetsParamIndexToCallbackIndex = new HashMap<>();
    private final Map<ArType, Set<ArInvocation>> callers = new HashMap<>();

    public CallGraph(List<ArType> entryTypes) {
        this.entryTypes = List.copyOf(entryTypes);
        this.types = new LinkedHashSet<>(entryTypes);
    }

    /**
     * Field initializers do not run when this class is deserialized, so the transient maps would
     * be null unless they were reassigned here.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.isolatingCalls = new HashMap<>();
        this.isolatingTargetsParamIndexToCallbackIndex = new HashMap<>();
    }

    /**
     * Returns null when the invocation had no isolating target, or had none with this type's id.
     */
    public IEntryStateProcessor mkEntryStateProcessorForIsolatingCallsOrNull(ArInvocation invocation, ArType called) {
        return this.isolatingCalls.getOrDefault(invocation, Map.of()).get(called.getId());
    }

    public Map<Integer, Integer> getIsolatingTargetsParamIndexToCallbackIndex(ArInvocation invocation, ArType called) {
        return this.isolatingTargetsParamIndexToCallbackIndex.getOrDefault(invocation, Map.of()).get(called.getId());
    }

    /**
     * Returns the live map, so changes made through it alter the graph.
     */
    public Map<ArType, Set<ArInvocation>> getCallers() {
        return this.callers;
    }

    public Map<ArInvocation, CallSite<T>> getInvocationToCallSites() {
        return this.invocationToCallSites;
    }

    public void addTarget(
            ArInvocation invocation, ICallTarget target,
            AnalysisState<T> invocationState) {
        types.add(target.getArType());
        invocationToCallSites.computeIfAbsent(invocation, CallSite::new).addTarget(target.getArType(), invocationState);
        callers.computeIfAbsent(target.getArType(), x -> new LinkedHashSet<>()).add(invocation);
        if (target instanceof MethodCallTargetIsolatingParametersFromArguments) {
            MethodCallTargetIsolatingParametersFromArguments isolatingCallTarget =
                (MethodCallTargetIsolatingParametersFromArguments) target;
            isolatingCalls.computeIfAbsent(invocation, x -> new HashMap<>())
                    .put(target.getArType().getId(),
                         isolatingCallTarget.getEntryStateProcessor());
            isolatingTargetsParamIndexToCallbackIndex.computeIfAbsent(invocation, x -> new HashMap<>())
                    .put(target.getArType().getId(),
                         isolatingCallTarget.getParamIndexToCallbackIndex());
        }

    }

    public CallSite<T> getCallSite(ArInvocation invocation) {
        return invocationToCallSites.get(invocation);
    }

    /**
     * Null both when the invocation has no call site and when it never reached this target.
     */
    public Set<AnalysisState<T>> getInvokingStates(ArInvocation invocation, ArType target) {
        var callSite = getCallSite(invocation);
        if (callSite != null) {
            return callSite.getInvocationStates(target);
        }
        return null;
    }

    /**
     * For an unknown type a fresh empty set is returned each time, and adding to it does not
     * register a caller.
     */
    public Set<ArInvocation> getCallers(ArType type) {
        return callers.getOrDefault(type, new LinkedHashSet<>());
    }

    public List<ArType> getEntryTypes() {
        return entryTypes;
    }

    public Set<ArType> getTypes() {
        return Collections.unmodifiableSet(types);
    }

    /**
     * Groups, for one invocation, each called type with the set of distinct analysis states from
     * which it was invoked.
     */
    public static class CallSite<T extends Serializable> implements Serializable {
        private static final long serialVersionUID = -4323988559461837439L;
        private final ArInvocation invocation;
        private final Map<ArType, Set<AnalysisState<T>>> targetToInvocationStates;

        public CallSite(ArInvocation invocation) {
            this.invocation = invocation;
            targetToInvocationStates = new HashMap<>();
        }

        public void addTarget(ArType target, AnalysisState<T> invocationState) {
            targetToInvocationStates.computeIfAbsent(target, t -> new HashSet<>()).add(invocationState);
        }

        /**
         * This is the live key set, so addTarget and removeTarget change it.
         */
        public Set<ArType> getTargets() {
            return targetToInvocationStates.keySet();
        }

        public Set<ArType> getNonExternalTargets() {
            return targetToInvocationStates.keySet().stream()
                    .filter(type -> !(type instanceof ArExternalType)).collect(Collectors.toSet());
        }

        public ArInvocation getInvocation() {
            return invocation;
        }

        /**
         * Flattens the map into one pair per type and state; targets A with {s1, s2} and B with
         * {s3} give three pairs.
         */
        public Set<Pair<ArType, AnalysisState<T>>> getTargetToInvocationStatePairs() {
            return targetToInvocationStates.entrySet().stream()
                    .flatMap(e -> e.getValue().stream().map(v -> new Pair<>(e.getKey(), v)))
                    .collect(Collectors.toSet());
        }

        public Set<AnalysisState<T>> getInvocationStates(ArType target) {
            return targetToInvocationStates.get(target);
        }

        public void removeTarget(ArType target) {
            targetToInvocationStates.remove(target);
        }
    }
}
