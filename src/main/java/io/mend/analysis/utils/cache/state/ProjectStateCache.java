/*
 * A per-project holder for one all-batches state cache and a concurrent map from an (analysis
 * kind, AR type id) key to a state index. Lombok generates getters for both fields, and clear
 * empties both.
 */
package io.mend.analysis.utils.cache.state;

import io.mend.analysis.AnalysisKind;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.solver.impl.dto.CacheStateIndex;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.Getter;

@Getter
public class ProjectStateCache {

    public void clear() {
        arTypeToEntryStateToSummaryAllBatches.clear();
        allBatchesStateCache.clear();
    }

    private final AllBatchesStateCache allBatchesStateCache = new AllBatchesStateCache();
    private final ConcurrentMap<AllBatchesCacheKey, CacheStateIndex> arTypeToEntryStateToSummaryAllBatches = new ConcurrentHashMap<>();

    /**
     * A map key that stores only the AR type's id rather than the ArType object. Two ArType
     * instances with equal ids therefore resolve to the same entry.
     */
    public static class AllBatchesCacheKey {
        private final AnalysisKind analysisKind;
        private final int arTypeId;

        public AllBatchesCacheKey(AnalysisKind analysisKind, ArType arType) {
            this.analysisKind = analysisKind;
            this.arTypeId = arType.getId();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof AllBatchesCacheKey other) {
                // Matches hashCode: both use exactly the analysis kind and the type id.
                return arTypeId == other.arTypeId && analysisKind.equals(other.analysisKind);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(analysisKind, arTypeId);
        }

        @Override
        public String toString() {
            // Renders as kind, a colon, then the numeric id.
            return analysisKind + ":" + arTypeId;
        }
    }
}
