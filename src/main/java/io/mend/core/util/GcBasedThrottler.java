package io.mend.core.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Analyzes the frequency of GCs and throttles the calling threads when the frequency gets
 * too high.
 */
@Slf4j
public class GcBasedThrottler implements IThrottler {

  /**
   * All mutable fields below are guarded by this instance's monitor. The measuring thread and the
   * calling threads share them.
   */
  private final Set<Thread> calledInDuringLastMeasurementPeriod = new HashSet<>();
  private final Thread measurementThread;
  private final Deque<Thread> beingCurrentlyThrottled = new ArrayDeque<>();
  private int toBeThrottledAdditionallyCount = 0;
  private boolean finished = false;
  /**
   * Lets pooled worker threads be counted under their governing thread, so one pool counts as one
   * caller.
   */
  private final ThreadLocal<Thread> governingThreadFromPool = new ThreadLocal<>();
  /**
   * Threads that were sent a wakeUp and have not yet consumed it; each entry is set and read under
   * that thread's own monitor.
   */
  private static final Set<Thread> wokenUpThreads = ConcurrentHashMap.newKeySet();

  public GcBasedThrottler() {
    // By default, measures every 10 seconds and throttles when GC takes more than 20% of
    // wall-clock time.
    this(10000, 20);
  }

  /**
   * @param measurementPeriodMillis the period after which the measurements are taken. If GC time is more then
   * maxPercentageGcTime of the time passed during measurementPeriodMillis, then we throttle the current threads, else
   * we un-throttle.
   */
  public GcBasedThrottler(int measurementPeriodMillis, int maxPercentageGcTime) {
    // The thread runs until close() interrupts its sleep.
    measurementThread = new Thread(() -> {

      long lastWallClockMillis = System.currentTimeMillis();
      long lastGcTimeMillis = mkGcTimeMillis();

      while (true) {
        // wait
        try {
          // sleep for periodMillis
          Thread.sleep(measurementPeriodMillis);
        } catch (InterruptedException ex) {
          return; // we finish measurements
        }

        long curWallClockMillis = System.currentTimeMillis();

        long curGcTimeMillis = mkGcTimeMillis();
        long diffWallClockMillis = curWallClockMillis - lastWallClockMillis;
        long diffGcTimeMillis = curGcTimeMillis - lastGcTimeMillis;
        // Compares GC share against the limit without floating point, e.g. 2500ms GC, 20% limit:
        // 100*2500/20 = 12500 > 10000ms wall clock, so throttling is needed.
        boolean gcTookTooLong = (100 * diffGcTimeMillis / maxPercentageGcTime) > diffWallClockMillis;
        lastWallClockMillis = curWallClockMillis;
        lastGcTimeMillis = curGcTimeMillis;

        synchronized (this) {

          int numberCalledInDuringLastMeasurementPeriod = calledInDuringLastMeasurementPeriod.size();
          // Each period starts counting callers afresh, and any unused throttle quota of the last
          // period is dropped.
          calledInDuringLastMeasurementPeriod.clear();

          // reset other additional state
          toBeThrottledAdditionallyCount = 0;

          log.info("GC throttling {}needed: ({}ms GC vs {}ms wall clock); {} threads called in, {} are currently throttled",
              gcTookTooLong ? "" : "not ", diffGcTimeMillis, diffWallClockMillis,
              numberCalledInDuringLastMeasurementPeriod,
              beingCurrentlyThrottled.size());

          // analyze
          if (gcTookTooLong) {
            // No caller checked in during a high-GC period, so no new threads can be parked;
            // waking one thread keeps work moving.
            if (0 == numberCalledInDuringLastMeasurementPeriod) {
              // no moving up on anybody, because the ones being throttled can't move again, and so
              // we have a serious problem.
              if (!beingCurrentlyThrottled.isEmpty()) {
                Thread toBeWokenUp = beingCurrentlyThrottled.removeFirst();
                wakeUp(toBeWokenUp);
              }
              // else give up, we are in deep water anyways
            } else {
              // we throttle half of the called in threads additionally
              toBeThrottledAdditionallyCount = numberCalledInDuringLastMeasurementPeriod / 2;
            }
          } else { // reduce throttling by waking up halve of the throttled threads
            // but always at least 1 of them
            int divisor = 2;
            // Ceiling division, e.g. 5 throttled threads wake 3, and 1 wakes 1.
            int toBeWokenUpCount = (beingCurrentlyThrottled.size() + divisor - 1) / divisor;
            while (toBeWokenUpCount > 0) {
              toBeWokenUpCount--;
              Thread toBeWokenUp = beingCurrentlyThrottled.removeFirst();
              wakeUp(toBeWokenUp);
            }
          }
        }

      }


    });
    measurementThread.start();
  }

  @Override
  public void setGoverningThreadFromPool(Thread governingThreadFromPool) {
    this.governingThreadFromPool.set(governingThreadFromPool);
  }

  @Override
  public void close() {
    measurementThread.interrupt();
    // The interrupt above stops new measurements; the flag stops new parking and all parked
    // threads are released.
    synchronized (this) {

      finished = true;

      toBeThrottledAdditionallyCount = 0;

      // release all throttled threads
      while (!beingCurrentlyThrottled.isEmpty()) {
        Thread toBeWokenUp = beingCurrentlyThrottled.removeFirst();
        wakeUp(toBeWokenUp);
      }

      calledInDuringLastMeasurementPeriod.clear();
    }
  }

  @Override
  public void possiblyThrottleCurrentThread() {

    Thread curThread = Thread.currentThread();
    boolean toBeThrottled = false;

    synchronized (this) {

      if (finished) {
        // immediately quit, do not throttle
        return;
      }

      if (toBeThrottledAdditionallyCount > 0) {
        log.info("Throttling thread '{}'", curThread.getName());
        toBeThrottledAdditionallyCount--;
        beingCurrentlyThrottled.add(curThread);
        toBeThrottled = true;
      } else {
        Thread governingThreadFrompoolOrNull = governingThreadFromPool.get();
        Thread markerThread = null == governingThreadFrompoolOrNull ? curThread : governingThreadFrompoolOrNull;
        calledInDuringLastMeasurementPeriod.add(markerThread);
      }
    }

    // Only the parked thread's own monitor is held while waiting, so other callers and the
    // measuring thread are not blocked on this.
    if (toBeThrottled) {
      // wait outside of synchronized block
      try {
        synchronized (curThread) {
          // A wakeUp sent before this wait starts is recorded, so the thread does not wait for it.
          while (!wokenUpThreads.remove(curThread)) {
            curThread.wait();
          }
        }
      } catch (InterruptedException ex) {
        log.warn("Throttled thread got interrupted", ex);
      }
    }

  }

  /**
   * Must hold the thread's monitor to notify it; this pairs with the wait in
   * possiblyThrottleCurrentThread.
   */
  private static void wakeUp(Thread toBeWokenUp) {
    synchronized (toBeWokenUp) {
      log.info("Waking up thread '{}'", toBeWokenUp.getName());
      wokenUpThreads.add(toBeWokenUp);
      toBeWokenUp.notify();
    }
  }

  /**
   * Sums accumulated collection time over all collectors. Only differences between two readings
   * are used.
   */
  private static long mkGcTimeMillis() {
    List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
    long gcTime = 0;
    for (GarbageCollectorMXBean gcBean : gcBeans) {
      gcTime += gcBean.getCollectionTime();
    }
    return gcTime;
  }

}
