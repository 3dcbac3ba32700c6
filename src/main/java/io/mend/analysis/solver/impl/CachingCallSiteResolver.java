/*
 * Memoizes the targets of invocations and imports from a wrapped resolver, keyed by the node's id
 * together with the analysis state, while depth queries pass straight to the wrapped resolver. The
 * key relies on AnalysisState equality, so equal states at the same node share one cached set.
 */
package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.ICallTarget;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CachingCallSiteResolver<V extends Serializable> extends CallSiteResolver<V> {

    private final CallSiteResolver<V> callSiteResolver;
    /**
     * A target set is stored on its first request and returned for every later request with the
     * same key.
     */
    private final Map<Pair<Integer, AnalysisState<V>>, Set<ICallTarget>> cache = new HashMap<>();

    public CachingCallSiteResolver(CallSiteResolver<V> callSiteResolver) {
        this.callSiteResolver = callSiteResolver;
    }

    @Override
    public int getMaximalCallDepthActuallyReached() {
        return callSiteResolver.getMaximalCallDepthActuallyReached();
    }

    @Override
    public Set<ICallTarget> getTargets(ArMethodInvocation invocation, AnalysisState<V> state) {
        Pair<Integer, AnalysisState<V>> key = Pair.of(invocation.getId(), state);
        Set<ICallTarget> result = cache.get(key);
        // A null from the wrapped resolver is not remembered, so that key is asked again next
        // time.
        if (null == result) {
            result = callSiteResolver.getTargets(invocation, state);
            cache.put(key, result);
        }
        return result;
    }

    @Override
    public Set<ICallTarget> getTargets(ArImport importNode, AnalysisState<V> state) {
        Pair<Integer, AnalysisState<V>> key = Pair.of(importNode.getId(), state);
        Set<ICallTarget> result = cache.get(key);
        if (null == result) {
            result = callSiteResolver.getTargets(importNode, state);
            cache.put(key, result);
        }
        return result;
    }

    @Override
    public boolean getMaximalCallDepthLimitWasHit() {
        return callSiteResolver.getMaximalCallDepthLimitWasHit();
    }

}
