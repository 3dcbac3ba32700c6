/*
 * Tracks one analysis batch: its identity, entry points and batch file, plus per-thread resource
 * counters used to enforce a CPU-time timeout and to build a resource-usage log fragment.
 * recordStartTime snapshots the current thread's CPU, wait and block counters. reachedTimeout and
 * the log method then report differences from that snapshot, so all three must run on the thread
 * that analyzes the batch. The constructor switches thread monitoring on for the whole JVM when
 * the configuration asks for it.
 */
package io.mend.analysis;

import io.mend.analysis.entries.EntryPointInfo;
import io.mend.analysis.intf.IParser;
import io.mend.analysis.utils.Configuration;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class BatchContext {
    private final String presentationName;
    private final int id;
    private Future<?> future;
    private final Path batchFile;

    /**
     * The constructor copies the given entry points into this list, so later changes to the
     * caller's list are not seen here.
     */
    private List<EntryPointInfo> analysisEntryPoints = new ArrayList<>();

    private final long oneBatchAnalysisTimeoutMillis;

    private final ThreadMXBean threadMXBean;

    private long startMillis;
    /**
     * CPU values are kept in milliseconds, derived by dividing the bean's nanosecond readings by
     * 1,000,000.
     */
    private long cpuMillisThreadRunAtStart;
    private long cpuMillisThreadRunSinceStartOrZero;
    private long waitedMillisAtStart;
    private long waitedCountAtStart;
    private long blockedMillisAtStart;
    private long blockedCountAtStart;
    /**
     * Zero means no full check has run yet, which forces the first reachedTimeout call to query
     * CPU time.
     */
    private long lastCheckedTimestampForReachedTimeout = 0;
    private long lastCheckedCpuMillisForReachedTimeout = 0;

    public BatchContext(int id, long oneBatchAnalysisTimeoutMillis, String presentationName,
                        List<EntryPointInfo> analysisEntryPoints, Path batchFile) {

        this.presentationName = presentationName;
        this.id = id;
        this.batchFile = batchFile;
        this.oneBatchAnalysisTimeoutMillis = oneBatchAnalysisTimeoutMillis;
        this.analysisEntryPoints.addAll(analysisEntryPoints);
        threadMXBean = ManagementFactory.getThreadMXBean();
        // These settings on the thread bean apply to the whole JVM, not only to this batch's
        // thread, and each is enabled only if the JVM reports support for it.
        if (Configuration.getInstance().isActivateThreadMonitoring()) {
            if (threadMXBean.isThreadContentionMonitoringSupported()) {
                threadMXBean.setThreadContentionMonitoringEnabled(true);
            }
            if (threadMXBean.isThreadCpuTimeSupported()) {
                threadMXBean.setThreadCpuTimeEnabled(true);
            }
        }
    }

    public void recordStartTime() {
        startMillis = System.currentTimeMillis();
        cpuMillisThreadRunAtStart = threadMXBean.getCurrentThreadCpuTime() / 1000000;
        ThreadInfo threadInfo = threadMXBean.getThreadInfo(Thread.currentThread().getId());
        waitedMillisAtStart = threadInfo.getWaitedTime();
        waitedCountAtStart = threadInfo.getWaitedCount();
        blockedMillisAtStart = threadInfo.getBlockedTime();
        blockedCountAtStart = threadInfo.getBlockedCount();
    }

    /**
     * Compares the CPU time the current thread has used since recordStartTime against the timeout.
     * A thread cannot gain more CPU time than the wall-clock time that passes, so between full
     * checks the elapsed wall time is added to the last measured CPU time as an upper bound.
     * Example: timeout 1000, start CPU 200, last check at 5000 with CPU 700. At 5300 the bound is
     * 300+700-200=800, so false is returned without a query. At 5600 it is 1100, so CPU time is
     * read again.
     */
    public boolean reachedTimeout() {
        var now = System.currentTimeMillis();
        // Skip the costly CPU time query while an estimate from the last check is still below the timeout
        if (0L != lastCheckedTimestampForReachedTimeout
                && (now - lastCheckedTimestampForReachedTimeout) + lastCheckedCpuMillisForReachedTimeout
                        - cpuMillisThreadRunAtStart <= getOneBatchAnalysisTimeoutMillis()) {
            return false;
        }
        lastCheckedTimestampForReachedTimeout = now;
        var cpuMillisThreadRunNow = threadMXBean.getCurrentThreadCpuTime() / 1000000;
        lastCheckedCpuMillisForReachedTimeout = cpuMillisThreadRunNow;
        // Cached here so the log message can report CPU usage without another query.
        cpuMillisThreadRunSinceStartOrZero = cpuMillisThreadRunNow - cpuMillisThreadRunAtStart;
        return cpuMillisThreadRunSinceStartOrZero > getOneBatchAnalysisTimeoutMillis();
    }

    /**
     * Returns the value from the latest full check in reachedTimeout, not a fresh reading; while
     * it is still zero, a check is forced to fill it in.
     */
    public long getCpuMillisThreadRunSinceStartOrZero() {
        if (0 == cpuMillisThreadRunSinceStartOrZero) {
            reachedTimeout();
        }
        return cpuMillisThreadRunSinceStartOrZero;
    }

    private long getWaitedMillis() {
        return threadMXBean.getThreadInfo(Thread.currentThread().getId()).getWaitedTime() - waitedMillisAtStart;
    }

    private long getWaitedCount() {
        return threadMXBean.getThreadInfo(Thread.currentThread().getId()).getWaitedCount() - waitedCountAtStart;
    }

    private long getBlockedMillis() {
        return threadMXBean.getThreadInfo(Thread.currentThread().getId()).getBlockedTime() - blockedMillisAtStart;
    }

    private long getBlockedCount() {
        return threadMXBean.getThreadInfo(Thread.currentThread().getId()).getBlockedCount() - blockedCountAtStart;
    }

    public String mkLogMessagePartForResourceUsage(IParser parser, int parseCountAtStart,
            long parseTimeNanosAtStart) {
        var now = System.currentTimeMillis();
        var runtime = now - getStartMillis();
        var threadCpuTime = getCpuMillisThreadRunSinceStartOrZero();
        var parseCount = parser.getParseCount() - parseCountAtStart;
        var parseTimeMillis = (parser.getParseTimeNanos() - parseTimeNanosAtStart) / 1000000;
        // Wait and block times from ThreadInfo are meaningful only when contention monitoring is
        // enabled, so they are reported only then; otherwise parse figures appear only if at least
        // one file was parsed since the given start count.
        if (ManagementFactory.getThreadMXBean().isThreadContentionMonitoringEnabled()) {
            return String.format(
                    " after %s ms (%s ms CPU time, parsed %s files in %s ms"
                            + "; waited %s times for altogether %s ms; blocked %s times for altogether %s ms)",
                    runtime, threadCpuTime, parseCount, parseTimeMillis, getWaitedCount(), getWaitedMillis(),
                    getBlockedCount(), getBlockedMillis());
        } else if (parseCount != 0) {
            return String.format(" after %s ms (%s ms CPU time, parsed %s files in %s ms)", runtime, threadCpuTime,
                    parseCount, parseTimeMillis);
        } else {
            return String.format(" after %s ms (%s ms CPU time)", runtime, threadCpuTime);
        }
    }
}
