/*
 * Accumulates elapsed milliseconds over repeated start/stop pairs; each start creates a fresh
 * StopWatch, so getTime returns the sum of all finished intervals.
 */
package io.mend.analysis.utils;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;

public class Timer {

    private long time;
    private StopWatch stopWatch = null;

    public long getTime() {
        return time;
    }

    public void start() {
        this.stopWatch = new StopWatch();
        stopWatch.start();

    }

    public void stop() {
        stopWatch.stop();
        time += stopWatch.getTime(TimeUnit.MILLISECONDS);
    }
}
