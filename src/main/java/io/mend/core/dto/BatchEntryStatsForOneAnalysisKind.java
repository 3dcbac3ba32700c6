/*
 * Holds one analysis kind's step, call-target, timing, call-depth and state-size figures, which
 * fill ten of that kind's eleven CSV columns.
 */
package io.mend.core.dto;

public record BatchEntryStatsForOneAnalysisKind(
         int stepCount
        , int callTargets
        , long wallClockTime
        , long cpuClockTime
        , int maximalCallDepthActuallyReached
        , boolean hasHitCallDepthLimit
        , double averageStepWallClockTime
        , double averageStepCpuClockTime
        , double averageStateKeySize
        , double averageStateValueSize
) {
}
