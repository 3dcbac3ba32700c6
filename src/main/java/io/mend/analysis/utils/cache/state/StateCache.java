/*
 * A closeable store that assigns each AnalysisState a CacheStateIndex and looks states up by index
 * or indices by state.
 */
package io.mend.analysis.utils.cache.state;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.solver.impl.dto.CacheStateIndex;

import java.io.Closeable;

public interface StateCache extends Closeable {

    long size();

    AnalysisState<?> getStateOrNull(CacheStateIndex index);

    CacheStateIndex getIndexOrNull(AnalysisState<?> stateToLookUp);

    CacheStateIndex putState(AnalysisState<?> state);

    /**
     * Redeclared without a throws clause, so callers need not catch IOException.
     */
    @Override
    void close();
}
