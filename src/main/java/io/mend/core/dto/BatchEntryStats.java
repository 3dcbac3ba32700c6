/*
 * Gathers statistics for one batch entry: each analysis kind registers a stats record, timeouts
 * are flagged per kind, and the total wall clock time is set separately. toCSV flattens all this
 * into one line of 36 values joined by ", ". The line holds the batch and sub-batch numbers, then
 * eleven columns each for TYPE, MEMORY and PROTOCOL in that order, then the total time. A kind
 * without a record yields eleven dashes, so the column count stays fixed. Records registered under
 * any other kind name are not written.
 */
package io.mend.core.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BatchEntryStats {
    final int batchNumber, subBatchNumber;
    /**
     * Registering the same kind again replaces its earlier record.
     */
    private final Map<String, BatchEntryStatsForOneAnalysisKind> statsByAnalysisKind = new HashMap<>();
    /**
     * Filled by setHadTimeout; a kind's flag appears in the CSV only when a record for that kind
     * is also registered.
     */
    private final Set<String> timeoutedAnalysisKinds = new HashSet<>();

    /**
     * Stays 0 unless setTotalWallClockTime is called; written as the last CSV value.
     */
    private long totalWallClockTime;

    public BatchEntryStats(int batchNumber, int subBatchNumber) {
        this.batchNumber = batchNumber;
        this.subBatchNumber = subBatchNumber;
    }

    public int getBatchNumber() {
        return batchNumber;
    }

    public int getSubBatchNumber() {
        return subBatchNumber;
    }

    public void setTotalWallClockTime(long totalWallClockTime) {
        this.totalWallClockTime = totalWallClockTime;
    }

    public long getTotalWallClockTime() {
        return totalWallClockTime;
    }

    public void register(String analysisKind, BatchEntryStatsForOneAnalysisKind statsForOneAnalysisKind) {
        statsByAnalysisKind.put(analysisKind, statsForOneAnalysisKind);
    }

    public String toCSV() {
        var fmtArgs    = new ArrayList<>();

        fmtArgs.add(batchNumber);
        fmtArgs.add(subBatchNumber);

        // This fixed order determines the column layout of the CSV line.
        for (var analysisKind : new String[]{"TYPE","MEMORY","PROTOCOL"}) {
            BatchEntryStatsForOneAnalysisKind statsForOneAnalysisKind = statsByAnalysisKind.get(analysisKind);
            // The eleven dashes match the eleven values the else branch adds, keeping later
            // columns aligned.
            if (null == statsForOneAnalysisKind) fmtArgs.addAll(Arrays.asList("-","-","-","-","-","-","-","-","-","-","-"));
            else {
                // Example: a registered TYPE record with no setHadTimeout("TYPE") call writes
                // false in this first column.
                fmtArgs.add(timeoutedAnalysisKinds.contains(analysisKind));
                fmtArgs.add(statsForOneAnalysisKind.stepCount());
                fmtArgs.add(statsForOneAnalysisKind.callTargets());
                fmtArgs.add(statsForOneAnalysisKind.wallClockTime());
                fmtArgs.add(statsForOneAnalysisKind.cpuClockTime());
                fmtArgs.add(statsForOneAnalysisKind.maximalCallDepthActuallyReached());
                fmtArgs.add(statsForOneAnalysisKind.hasHitCallDepthLimit());
                fmtArgs.add(statsForOneAnalysisKind.averageStepWallClockTime());
                fmtArgs.add(statsForOneAnalysisKind.averageStepCpuClockTime());
                fmtArgs.add(statsForOneAnalysisKind.averageStateKeySize());
                fmtArgs.add(statsForOneAnalysisKind.averageStateValueSize());
            }
        }
        fmtArgs.add((totalWallClockTime));
        // 2 batch numbers, 11 columns per analysis kind, total wall clock time
        return String.format("%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s", fmtArgs.toArray());
    }

    public void setHadTimeout(String analysisKind) {
        timeoutedAnalysisKinds.add(analysisKind);
    }
}
