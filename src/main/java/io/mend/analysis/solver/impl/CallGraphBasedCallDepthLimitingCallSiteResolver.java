/*
 * Answers call-site queries from a precomputed call graph, ignoring the analysis state, and leaves
 * out targets that lie too deep below the entry types. The constructor computes once the shortest
 * call depth of every call graph node by breadth-first search from the entry types, and getTargets
 * compares each target's depth with the limit. Targets within the limit are wrapped in call target
 * objects, with parameter-isolating variants for methods passed as arguments or with an entry
 * state processor. A supplier, read on every query, can further drop direct calls, and an optional
 * map counts skipped targets.
 */
package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.ArTypeCallTarget;
import io.mend.analysis.CallGraph;
import io.mend.analysis.ICallTarget;
import io.mend.analysis.IEntryStateProcessor;
import io.mend.analysis.MethodCallTargetIsolatingParametersFromArguments;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.ar.nodes.ArBase;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.intf.IProjectContext;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/** A call resolver that provides targets derived from the call graph. It stops at a given call depth. */
@Slf4j
public class CallGraphBasedCallDepthLimitingCallSiteResolver<AV extends Serializable> extends CallSiteResolver<AV> {

    private final CallGraph<TypeAnalysisValue> callGraph;
    private final int maxCallDepth;
    /**
     * Optional per-type counter of targets dropped for depth; null disables counting.
     */
    private final Map<ArType, Integer> skippedCallsAccuOrNull;
    private final Supplier<Boolean> removeDirectCallsSupplier;
    private final Function<ArNode, Stream<ArType>> arNodeToTypeAnalysisResult;
    private final IProjectContext projectContext;
    /**
     * Depth of each call graph node id; nodes beyond the limit keep their depth, exactly one more
     * than the limit, but are never expanded further.
     */
    private final Map<Integer, Integer> cgNodeIdToCallDepth = new HashMap<>();
    private boolean maxCallDepthLimitWasHit;

    public CallGraphBasedCallDepthLimitingCallSiteResolver(
            CallGraph<TypeAnalysisValue> callGraph,
            int maxCallDepth,
            Map<ArType, Integer> skippedCallsAccuOrNull,
            Supplier<Boolean> removeDirectCallsPtr,
            Function<ArNode, Stream<ArType>> arNodeToTypeAnalysisResult,
            IProjectContext projectContext
    ) {
        this.callGraph = callGraph;
        this.maxCallDepth = maxCallDepth;
        this.skippedCallsAccuOrNull = skippedCallsAccuOrNull;
        this.removeDirectCallsSupplier = removeDirectCallsPtr;
        this.arNodeToTypeAnalysisResult = arNodeToTypeAnalysisResult;
        this.projectContext = projectContext;

        // create more efficient reachability map
        final HashMap<Integer, Set<Integer>> callerIdToCalledIds = new HashMap<>();
        for (final ArType cgNode : callGraph.getTypes()) {
            final Set<ArInvocation> callers = callGraph.getCallers(cgNode);
            for (final ArInvocation caller : callers) {
                final int callerCgNodeId = caller.getContainingType().getId();
                callerIdToCalledIds.computeIfAbsent(callerCgNodeId, x -> new HashSet<>()).add(cgNode.getId());
            }
        }

        // map cg node id to lowest call depth
        for (final ArType entryType : callGraph.getEntryTypes()) {
            this.cgNodeIdToCallDepth.put(entryType.getId(), 0);
        }
        // Starts with the entries; this count feeds only the debug log.
        int cgNodesInsideLimit = callGraph.getEntryTypes().size();
        int maxRealCallDepth = 0;
        final LinkedList<Integer> work = new LinkedList<>(callGraph.getEntryTypes().stream().map(ArBase::getId).toList());
        // Breadth-first order means the first depth assigned to a node is its lowest. Example with
        // limit 1: entry E calls A, A calls B; E gets 0, A gets 1 and is queued, B gets 2, sets
        // the hit flag and is not queued, so calls to B are later dropped.
        while (!work.isEmpty()) {
            final Integer curId = work.removeFirst();
            final int curDepth = this.cgNodeIdToCallDepth.get(curId);
            final int nextDepth = 1 + curDepth;
            final Set<Integer> calledFromCurrent = callerIdToCalledIds.getOrDefault(curId, Set.of());
            for (final Integer nxtId : calledFromCurrent) {
                if (null == this.cgNodeIdToCallDepth.get(nxtId)) {
                    this.cgNodeIdToCallDepth.put(nxtId, nextDepth);
                    // A limit of 0 means no limit.
                    if (0 != maxCallDepth && nextDepth > maxCallDepth) {
                        maxCallDepthLimitWasHit = true;
                        continue;
                    } else {
                        cgNodesInsideLimit++;
                        if (nextDepth > maxRealCallDepth) {
                            maxRealCallDepth = nextDepth;
                        }
                    }
                    work.addLast(nxtId);
                }
            }
        }
        // Nodes not reachable from any entry get depth 0, so the limit never cuts them.
        for (final ArType cgNode : callGraph.getTypes()) {
            final int cgNodeId = cgNode.getId();
            if (null == this.cgNodeIdToCallDepth.get(cgNodeId)) {
                this.cgNodeIdToCallDepth.put(cgNodeId, 0);
                cgNodesInsideLimit++;
            }
        }

        log.debug("Max. call depth: {}, limit at {}, with {} CGNodes inside limit", maxRealCallDepth, maxCallDepth, cgNodesInsideLimit);
    }

    @Override
    public Set<ICallTarget> getTargets(ArMethodInvocation invocation, AnalysisState<AV> state) {
        return this.getTargets(invocation);
    }

    @Override
    public Set<ICallTarget> getTargets(ArImport importNode, AnalysisState<AV> state) {
        // When the call graph gives nothing for an import, the project context may supply a single
        // target.
        Set<ICallTarget> targets = getTargets(importNode);
        if (targets.isEmpty()) {
            ICallTarget target = projectContext.getCallTargetForImport(importNode);
            if (target != null) {
                targets = Set.of(target);
            }
        }
        return targets;
    }

    private Set<ICallTarget> getTargets(ArInvocation invocation) {
        final CallGraph.CallSite<TypeAnalysisValue> callSite = this.callGraph.getCallSite(invocation);
        if (callSite == null) {
            // An invocation missing from the call graph yields no targets.
            return Collections.emptySet();
        } else {
            final HashSet<ICallTarget> result = new HashSet<>();
            for (final ArType tgt : callSite.getTargets()) {
                // Ids without a recorded depth count as depth 0 and are kept.
                if (this.maxCallDepth != 0 && this.cgNodeIdToCallDepth.getOrDefault(tgt.getId(), 0) > this.maxCallDepth) {
                    if (null != this.skippedCallsAccuOrNull) {
                        // External types are dropped like the others but never counted.
                        if (!(tgt instanceof ArExternalType)) {
                            this.skippedCallsAccuOrNull.put(tgt, 1 + this.skippedCallsAccuOrNull.getOrDefault(tgt, 0));
                        }
                    }
                    continue;
                }

                // a target that is also passed as an argument gets parameters isolated from the arguments
                if (invocation instanceof ArMethodInvocation) {
                    final ArMethodInvocation methodInvocation = (ArMethodInvocation) invocation;
                    if (tgt instanceof ArMethod) {
                        final ArMethod tgtMethod = (ArMethod) tgt;
                        // A method that also appears among the types of the invocation's arguments
                        // gets a target that isolates parameters from arguments, with the call
                        // graph's mapping from parameter index to callback index.
                        if (this.isArgumentMethodCallTarget(tgt, methodInvocation)) {
                            final MethodCallTargetIsolatingParametersFromArguments methodCallTarget = new MethodCallTargetIsolatingParametersFromArguments(tgtMethod);
                            methodCallTarget.setParamIndexToCallbackIndex(this.callGraph.getIsolatingTargetsParamIndexToCallbackIndex(invocation, tgt));
                            result.add(methodCallTarget);
                            continue;
                        }
                    }
                }
                // TODO: Incorporate max call depth also in call graph construction?
                final IEntryStateProcessor entryStateProcessor = this.callGraph.mkEntryStateProcessorForIsolatingCallsOrNull(invocation, tgt);
                final ICallTarget callTarget;
                // An entry state processor is used only for method targets; other targets, and
                // methods without a processor, become plain type targets.
                if (null != entryStateProcessor && tgt instanceof ArMethod) {
                    final ArMethod tgtMethod = (ArMethod) tgt;
                    callTarget = new MethodCallTargetIsolatingParametersFromArguments(tgtMethod, entryStateProcessor);
                } else {
                    callTarget = new ArTypeCallTarget(tgt);
                }
                result.add(callTarget);
            }
            // When the supplier answers true, plain type targets are removed unless their type
            // name begins with ANONYMOUS_FUNCTION; parameter-isolating targets are kept.
            if (this.removeDirectCallsSupplier.get()) {
                // TODO: could we lift these constant dependencies on cpg nodes to the language plugin?
                result.removeIf(t -> t instanceof ArTypeCallTarget && !t.getArType().getName().startsWith("ANONYMOUS_FUNCTION"));
            }
            return result;
        }
    }

    private boolean isArgumentMethodCallTarget(final ArType tgt, final ArMethodInvocation invocation) {
        // True when any argument's type analysis result contains the target itself.
        return invocation.getArguments().stream().flatMap(arg -> this.arNodeToTypeAnalysisResult.apply(arg))
                .anyMatch(x -> x.equals(tgt));
    }

    @Override
    public int getMaximalCallDepthActuallyReached() {
        // Includes the depths of nodes beyond the limit, so in the example above this returns 2
        // with a limit of 1; with an empty map it returns 0.
        int result = 0;
        for (final Integer v : this.cgNodeIdToCallDepth.values()) {
            result = Math.max(result, v);
        }
        return result;
    }

    @Override
    public boolean getMaximalCallDepthLimitWasHit() {
        return this.maxCallDepthLimitWasHit;
    }

}
