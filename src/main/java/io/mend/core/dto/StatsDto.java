package io.mend.core.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mend.core.util.DoNotObfuscate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;
import lombok.Synchronized;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@DoNotObfuscate
public class StatsDto {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final String NA = "N/A";

    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private String rootPath = NA;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private String repoUrl = NA;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private String sourceCommitId = NA;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private String targetCommitId = NA;
    @Getter(onMethod = @__({@Synchronized}))
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private final Date startTime;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private Date endTime;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private boolean fullScan;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private boolean incrementalShortcut = false;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private boolean incrementalEntryFinder = false;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private long solveTimeMs;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private long incrementalTimeMs;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private long typeHashingTimeMs;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private long regexTimeMs;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private long entryFinderTimeMs;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private long diffTimeMs;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private long hashCalculationTimeMs;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private long ramSizeBytes = 0;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private int numOfThreads = 0;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private int numOfCores = 0;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private int numOfScannedFiles = 0;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private int numOfSourceFiles = 0;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private int numOfIgnoredFiles = 0;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private int numOfSkippedFiles = 0;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private int numOfChangedFiles = 0;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private int numOfInvocations = 0;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private int numOfDeclarations = 0;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private int numOfBatches = 0;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private int numOfEntries = 0;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private int numOfAffectedEntries = 0;
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private long numOfSarifResults = 0L;
    @Getter(onMethod = @__({@Synchronized}))
    @JsonIgnore
    private final List<BatchEntryStats> batchEntryStats = new ArrayList<>();
    @Getter(onMethod = @__({@Synchronized}))
    @Setter(onMethod = @__({@Synchronized}))
    private int exitCode = 0;

    public void addToSolveTimeMs(long addition){
        synchronized ($lock) {
            this.solveTimeMs += addition;
        }
    }

    public void addToIncrementalTimeMs(long addition){
        synchronized ($lock) {
            this.incrementalTimeMs += addition;
        }
    }

    public void addToTypeHashingTimeMs(long addition){
        synchronized ($lock) {
            this.typeHashingTimeMs += addition;
        }
    }

    public void addToRegexTimeMs(long addition){
        synchronized ($lock) {
            this.regexTimeMs += addition;
        }
    }

    public void addToEntryFinderTimeMs(long addition){
        synchronized ($lock) {
            this.entryFinderTimeMs += addition;
        }
    }

    public void addToDiffTimeMs(long addition){
        synchronized ($lock) {
            this.diffTimeMs += addition;
        }
    }


    public void addToHashCalculationTimeMs(long addition){
        synchronized ($lock) {
            this.hashCalculationTimeMs += addition;
        }
    }

    public void addToNumOfSarifResults(long addition){
        synchronized ($lock) {
            this.numOfSarifResults += addition;
        }
    }

    private long executionTimeMs = 0;

    public long getExecutionTimeMs() {
        final Date endTime = this.getEndTime();
        if (endTime == null) return this.executionTimeMs;
        return endTime.getTime() - this.getStartTime().getTime();
    }

    public void addBatchEntryStats(final BatchEntryStats batchEntryStats){
        synchronized ($lock) {
            this.batchEntryStats.add(batchEntryStats);
        }
    }

    // Shared with the Lombok @Synchronized accessors
    @Generated
    private final Object $lock = new Object[0];

    public StatsDto() {
        this.startTime = new Date();
    }

    public static String toHeaderOfShortCSV() {
        return String.format("%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s",
                "rootPath",
                "ramSizeBytes",
                "numOfThreads",
                "numOfCores",
                "numOfFiles",
                "numOfEntries",
                "numOfBatches",
                "numOfSarifResults",
                "numOfSarifCodeFlows",
                "numOfSarifThreadFlows",
                "executionTimeMs"
        );
    }

    public static String toBatchEntryHeaderOfCSV(){
        return String.format("%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s",
                "batchNumber",
                "subBatchNumber",
                "typeAnalysisTimeout",
                "typeAnalysisStepCount",
                "typeAnalysisCallTargets",
                "typeAnalysisWallClockTime",
                "typeAnalysisCpuClockTime",
                "typeAnalysisMaxCallDepthActuallyReached",
                "typeAnalysisHasHitCallDepthLimit",
                "averageTypeAnalysisStepWallClockTime",
                "averageTypeAnalysisStepCpuClockTime",
                "averageTypeAnalysisStateKeySize",
                "averageTypeAnalysisStateValueSize",
                "memAnalysisTimeout",
                "memAnalysisStepCount",
                "memAnalysisCallTargets",
                "memAnalysisWallClockTime",
                "memAnalysisCpuClockTime",
                "memAnalysisMaxCallDepthActuallyReached",
                "memAnalysisHasHitCallDepthLimit",
                "averageMemAnalysisStepWallClockTime",
                "averageMemAnalysisStepCpuClockTime",
                "averageMemAnalysisStateKeySize",
                "averageMemAnalysisStateValueSize",
                "protocolAnalysisTimeout",
                "protocolAnalysisStepCount",
                "protocolAnalysisCallTargets",
                "protocolAnalysisWallClockTime",
                "protocolAnalysisCpuClockTime",
                "protocolAnalysisMaxCallDepthActuallyReached",
                "protocolAnalysisHasHitCallDepthLimit",
                "averageProtocolAnalysisStepWallClockTime",
                "averageProtocolAnalysisStepCpuClockTime",
                "averageProtocolAnalysisStateKeySize",
                "averageProtocolAnalysisStateValueSize",
                "totalWallClockTime"
        );
    }

    public String toShortCSV() {

        final Date endTime = getEndTime() == null ? new Date() : getEndTime();

        return  String.format("%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s",
                getRootPath() == null ? NA : getRootPath(),
                getRamSizeBytes(),
                getNumOfThreads(),
                getNumOfCores(),
                getNumOfSourceFiles(),
                getNumOfEntries(),
                getNumOfBatches(),
                getNumOfSarifResults(),
                NA,
                NA,
                endTime.getTime() - getStartTime().getTime()
        );
    }

    public String toJson() {
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            log.error("Failed to convert object {} to JSON", StatsDto.class.getName());
            return "Failed to convert object " + StatsDto.class.getName() + " to JSON";
        }
    }

    /**
     * Compares two results by repo URL, target commit id, number of source files and number of SARIF results.
     * @return result of the comparison as boolean
     */
    public boolean isEqualResult(Object o) {
        if (o == this) return true;
        if (!(o instanceof StatsDto)) return false;
        final StatsDto other = (StatsDto) o;
        if (!other.canEqual(this)) return false;
        final Object this$repoUrl = this.getRepoUrl();
        final Object other$repoUrl = other.getRepoUrl();
        if (this$repoUrl == null ? other$repoUrl != null : !this$repoUrl.equals(other$repoUrl)) return false;
        final Object this$targetCommitId = this.getTargetCommitId();
        final Object other$targetCommitId = other.getTargetCommitId();
        if (this$targetCommitId == null ? other$targetCommitId != null : !this$targetCommitId.equals(other$targetCommitId))
            return false;
        if (this.getNumOfSourceFiles() != other.getNumOfSourceFiles()) return false;
        if (this.getNumOfSarifResults() != other.getNumOfSarifResults()) return false;
        return true;
    }

    @Generated
    public void setExecutionTimeMs(final long executionTimeMs) {
        this.executionTimeMs = executionTimeMs;
    }

    @Generated
    @Override
    public String toString() {
        return "StatsDto(rootPath=" + this.getRootPath() + ", repoUrl=" + this.getRepoUrl() + ", sourceCommitId=" + this.getSourceCommitId() + ", targetCommitId=" + this.getTargetCommitId() + ", startTime=" + this.getStartTime() + ", endTime=" + this.getEndTime() + ", fullScan=" + this.isFullScan() + ", incrementalShortcut=" + this.isIncrementalShortcut() + ", incrementalEntryFinder=" + this.isIncrementalEntryFinder() + ", solveTimeMs=" + this.getSolveTimeMs() + ", incrementalTimeMs=" + this.getIncrementalTimeMs() + ", typeHashingTimeMs=" + this.getTypeHashingTimeMs() + ", regexTimeMs=" + this.getRegexTimeMs() + ", entryFinderTimeMs=" + this.getEntryFinderTimeMs() + ", diffTimeMs=" + this.getDiffTimeMs() + ", hashCalculationTimeMs=" + this.getHashCalculationTimeMs() + ", ramSizeBytes=" + this.getRamSizeBytes() + ", numOfThreads=" + this.getNumOfThreads() + ", numOfCores=" + this.getNumOfCores() + ", numOfScannedFiles=" + this.getNumOfScannedFiles() + ", numOfSourceFiles=" + this.getNumOfSourceFiles() + ", numOfIgnoredFiles=" + this.getNumOfIgnoredFiles() + ", numOfSkippedFiles=" + this.getNumOfSkippedFiles() + ", numOfChangedFiles=" + this.getNumOfChangedFiles() + ", numOfInvocations=" + this.getNumOfInvocations() + ", numOfDeclarations=" + this.getNumOfDeclarations() + ", numOfBatches=" + this.getNumOfBatches() + ", numOfEntries=" + this.getNumOfEntries() + ", numOfAffectedEntries=" + this.getNumOfAffectedEntries() + ", numOfSarifResults=" + this.getNumOfSarifResults() + ", batchEntryStats=" + this.getBatchEntryStats() + ", exitCode=" + this.getExitCode() + ", executionTimeMs=" + this.getExecutionTimeMs() + ")";
    }

    @Generated
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof StatsDto)) return false;
        final StatsDto other = (StatsDto) o;
        if (!other.canEqual(this)) return false;
        if (this.isFullScan() != other.isFullScan()) return false;
        if (this.isIncrementalShortcut() != other.isIncrementalShortcut()) return false;
        if (this.isIncrementalEntryFinder() != other.isIncrementalEntryFinder()) return false;
        if (this.getSolveTimeMs() != other.getSolveTimeMs()) return false;
        if (this.getIncrementalTimeMs() != other.getIncrementalTimeMs()) return false;
        if (this.getTypeHashingTimeMs() != other.getTypeHashingTimeMs()) return false;
        if (this.getRegexTimeMs() != other.getRegexTimeMs()) return false;
        if (this.getEntryFinderTimeMs() != other.getEntryFinderTimeMs()) return false;
        if (this.getDiffTimeMs() != other.getDiffTimeMs()) return false;
        if (this.getHashCalculationTimeMs() != other.getHashCalculationTimeMs()) return false;
        if (this.getRamSizeBytes() != other.getRamSizeBytes()) return false;
        if (this.getNumOfThreads() != other.getNumOfThreads()) return false;
        if (this.getNumOfCores() != other.getNumOfCores()) return false;
        if (this.getNumOfScannedFiles() != other.getNumOfScannedFiles()) return false;
        if (this.getNumOfSourceFiles() != other.getNumOfSourceFiles()) return false;
        if (this.getNumOfIgnoredFiles() != other.getNumOfIgnoredFiles()) return false;
        if (this.getNumOfSkippedFiles() != other.getNumOfSkippedFiles()) return false;
        if (this.getNumOfChangedFiles() != other.getNumOfChangedFiles()) return false;
        if (this.getNumOfInvocations() != other.getNumOfInvocations()) return false;
        if (this.getNumOfDeclarations() != other.getNumOfDeclarations()) return false;
        if (this.getNumOfBatches() != other.getNumOfBatches()) return false;
        if (this.getNumOfEntries() != other.getNumOfEntries()) return false;
        if (this.getNumOfAffectedEntries() != other.getNumOfAffectedEntries()) return false;
        if (this.getNumOfSarifResults() != other.getNumOfSarifResults()) return false;
        if (this.getExitCode() != other.getExitCode()) return false;
        if (this.getExecutionTimeMs() != other.getExecutionTimeMs()) return false;
        final Object this$rootPath = this.getRootPath();
        final Object other$rootPath = other.getRootPath();
        if (this$rootPath == null ? other$rootPath != null : !this$rootPath.equals(other$rootPath)) return false;
        final Object this$repoUrl = this.getRepoUrl();
        final Object other$repoUrl = other.getRepoUrl();
        if (this$repoUrl == null ? other$repoUrl != null : !this$repoUrl.equals(other$repoUrl)) return false;
        final Object this$sourceCommitId = this.getSourceCommitId();
        final Object other$sourceCommitId = other.getSourceCommitId();
        if (this$sourceCommitId == null ? other$sourceCommitId != null : !this$sourceCommitId.equals(other$sourceCommitId))
            return false;
        final Object this$targetCommitId = this.getTargetCommitId();
        final Object other$targetCommitId = other.getTargetCommitId();
        if (this$targetCommitId == null ? other$targetCommitId != null : !this$targetCommitId.equals(other$targetCommitId))
            return false;
        final Object this$startTime = this.getStartTime();
        final Object other$startTime = other.getStartTime();
        if (this$startTime == null ? other$startTime != null : !this$startTime.equals(other$startTime)) return false;
        final Object this$endTime = this.getEndTime();
        final Object other$endTime = other.getEndTime();
        if (this$endTime == null ? other$endTime != null : !this$endTime.equals(other$endTime)) return false;
        final Object this$batchEntryStats = this.getBatchEntryStats();
        final Object other$batchEntryStats = other.getBatchEntryStats();
        if (this$batchEntryStats == null ? other$batchEntryStats != null : !this$batchEntryStats.equals(other$batchEntryStats))
            return false;
        return true;
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof StatsDto;
    }

    @Generated
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isFullScan() ? 79 : 97);
        result = result * PRIME + (this.isIncrementalShortcut() ? 79 : 97);
        result = result * PRIME + (this.isIncrementalEntryFinder() ? 79 : 97);
        final long $solveTimeMs = this.getSolveTimeMs();
        result = result * PRIME + (int) ($solveTimeMs >>> 32 ^ $solveTimeMs);
        final long $incrementalTimeMs = this.getIncrementalTimeMs();
        result = result * PRIME + (int) ($incrementalTimeMs >>> 32 ^ $incrementalTimeMs);
        final long $typeHashingTimeMs = this.getTypeHashingTimeMs();
        result = result * PRIME + (int) ($typeHashingTimeMs >>> 32 ^ $typeHashingTimeMs);
        final long $regexTimeMs = this.getRegexTimeMs();
        result = result * PRIME + (int) ($regexTimeMs >>> 32 ^ $regexTimeMs);
        final long $entryFinderTimeMs = this.getEntryFinderTimeMs();
        result = result * PRIME + (int) ($entryFinderTimeMs >>> 32 ^ $entryFinderTimeMs);
        final long $diffTimeMs = this.getDiffTimeMs();
        result = result * PRIME + (int) ($diffTimeMs >>> 32 ^ $diffTimeMs);
        final long $hashCalculationTimeMs = this.getHashCalculationTimeMs();
        result = result * PRIME + (int) ($hashCalculationTimeMs >>> 32 ^ $hashCalculationTimeMs);
        final long $ramSizeBytes = this.getRamSizeBytes();
        result = result * PRIME + (int) ($ramSizeBytes >>> 32 ^ $ramSizeBytes);
        result = result * PRIME + this.getNumOfThreads();
        result = result * PRIME + this.getNumOfCores();
        result = result * PRIME + this.getNumOfScannedFiles();
        result = result * PRIME + this.getNumOfSourceFiles();
        result = result * PRIME + this.getNumOfIgnoredFiles();
        result = result * PRIME + this.getNumOfSkippedFiles();
        result = result * PRIME + this.getNumOfChangedFiles();
        result = result * PRIME + this.getNumOfInvocations();
        result = result * PRIME + this.getNumOfDeclarations();
        result = result * PRIME + this.getNumOfBatches();
        result = result * PRIME + this.getNumOfEntries();
        result = result * PRIME + this.getNumOfAffectedEntries();
        final long $numOfSarifResults = this.getNumOfSarifResults();
        result = result * PRIME + (int) ($numOfSarifResults >>> 32 ^ $numOfSarifResults);
        result = result * PRIME + this.getExitCode();
        final long $executionTimeMs = this.getExecutionTimeMs();
        result = result * PRIME + (int) ($executionTimeMs >>> 32 ^ $executionTimeMs);
        final Object $rootPath = this.getRootPath();
        result = result * PRIME + ($rootPath == null ? 43 : $rootPath.hashCode());
        final Object $repoUrl = this.getRepoUrl();
        result = result * PRIME + ($repoUrl == null ? 43 : $repoUrl.hashCode());
        final Object $sourceCommitId = this.getSourceCommitId();
        result = result * PRIME + ($sourceCommitId == null ? 43 : $sourceCommitId.hashCode());
        final Object $targetCommitId = this.getTargetCommitId();
        result = result * PRIME + ($targetCommitId == null ? 43 : $targetCommitId.hashCode());
        final Object $startTime = this.getStartTime();
        result = result * PRIME + ($startTime == null ? 43 : $startTime.hashCode());
        final Object $endTime = this.getEndTime();
        result = result * PRIME + ($endTime == null ? 43 : $endTime.hashCode());
        final Object $batchEntryStats = this.getBatchEntryStats();
        result = result * PRIME + ($batchEntryStats == null ? 43 : $batchEntryStats.hashCode());
        return result;
    }
}
