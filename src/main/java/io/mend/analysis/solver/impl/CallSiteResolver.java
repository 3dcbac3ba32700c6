/*
 * Base for components that turn an invocation-like node into its possible call targets under an
 * analysis state, and that report how deep calls were followed. The public entry dispatches on the
 * node kind to the two abstract getTargets methods, and in local-only mode it keeps only targets
 * declared in the invocation's own file.
 */
package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.ArTypeCallTarget;
import io.mend.analysis.ICallTarget;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArSyntheticInvocation;
import io.mend.analysis.ar.nodes.type.ArFile;

import java.io.Serializable;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class CallSiteResolver<V extends Serializable> {

    private boolean localAnalysisOnly = false;

    public final void setLocalAnalysisOnly(boolean flag) {
        this.localAnalysisOnly = flag;
    }

    protected boolean getLocalAnalysisOnly() {
        return this.localAnalysisOnly;
    }

    public Set<ICallTarget> getTargets(ArNode invocation, AnalysisState<V> state) {
        final Set<ICallTarget> result;
        if (invocation instanceof ArMethodInvocation) {
            result = this.getTargets((ArMethodInvocation) invocation, state);
        } else if (invocation instanceof ArSyntheticInvocation) {
            // A synthetic invocation already names its target, so the state is not consulted.
            result = Collections.singleton(new ArTypeCallTarget((((ArSyntheticInvocation) invocation).getTarget())));
        } else if (invocation instanceof ArImport) {
            result = getTargets((ArImport) invocation, state);
        } else {
            throw new UnsupportedOperationException();
        }
        if (this.localAnalysisOnly) {
            final ArFile localFile = invocation.getArFileOrNull();
            // Files are compared with Objects.equals, so a node without a file keeps only targets
            // whose type also has no file.
            return result.stream().filter(ct -> Objects.equals(localFile, ct.getArType().getArFileOrNull())).collect(Collectors.toSet());
        } else {
            return result;
        }
    }

    protected abstract Set<ICallTarget> getTargets(ArMethodInvocation invocation, AnalysisState<V> state);

    protected abstract Set<ICallTarget> getTargets(ArImport invocation, AnalysisState<V> state);

    public abstract int getMaximalCallDepthActuallyReached();

    public abstract boolean getMaximalCallDepthLimitWasHit();

    public int getFileDepth(ArFile file) {
        // Returns -1 unless a subclass overrides it.
        return -1;
    }

}
