/*
 * Runs one background thread that polls registered input streams and hands any stream with pending
 * bytes to its processor. register and deregister only queue changes in two synchronized
 * collections. At the start of each cycle the thread applies removals first, then additions,
 * calling init on each new processor. Each cycle makes up to 10 processing rounds while some
 * stream produced data, then sleeps 100 ms. A stream is closed and dropped when available() throws
 * or when its processor returns true.
 */
package io.mend.analysis.cpp.core.clang;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Process standard error streams.
 */
@Slf4j
public class CppErrorStreamProcessing {

    /**
     * Created and started in the constructor, so the thread runs from construction on.
     */
    private final Thread thread;
    /**
     * Guarded by its own monitor. Filled by deregister and drained by the thread.
     */
    private final Set<InputStream> toBeDeleted = new HashSet<>();
    /**
     * Guarded by its own monitor. Registering the same stream twice before the thread drains this
     * keeps only the last processor.
     */
    private final Map<InputStream, ICppOneErrorStreamProcessor> toBeAdded = new HashMap<>();

    CppErrorStreamProcessing() {
        this.thread = new Thread(() -> {
            // Owned only by the processing thread, so it needs no locking.
            HashMap<InputStream, ICppOneErrorStreamProcessor> isToProcessor = new HashMap<>();
            while (!Thread.currentThread().isInterrupted()) {
                // delete streams
                synchronized (toBeDeleted) {
                    for (InputStream oneToBeDeleted : toBeDeleted)
                        terminate(oneToBeDeleted, isToProcessor);
                    toBeDeleted.clear();
                }
                // add new streams
                synchronized (toBeAdded) {
                    for (var oneToBeAdded : toBeAdded.entrySet()) {
                        InputStream is = oneToBeAdded.getKey();
                        ICppOneErrorStreamProcessor processor = oneToBeAdded.getValue();
                        // init runs on the processing thread, just before the stream is first
                        // polled.
                        processor.init();
                        isToProcessor.put(is, processor);
                    }
                    toBeAdded.clear();
                }

                // process data
                boolean someStreamHadAvailableData = true;
                int rounds = 0;
                // Capped at 10 rounds so that queued register and deregister calls are picked up
                // even while streams keep producing data.
                while (someStreamHadAvailableData && rounds < 10) {
                    someStreamHadAvailableData = false;
                    // Iterates over a copy because terminate removes entries from the map during
                    // the loop.
                    for (var e : new ArrayList<>(isToProcessor.entrySet())) {
                        final InputStream is = e.getKey();
                        final ICppOneErrorStreamProcessor processor = e.getValue();
                        final boolean somethingIsAvailable;
                        try {
                            // available() lets the loop poll without waiting on a stream that has
                            // no data. An exception here ends that stream.
                            somethingIsAvailable = is.available() > 0;
                        } catch (Exception ex) {
                            terminate(is, isToProcessor);
                            continue;
                        }
                        if (somethingIsAvailable) {
                            final boolean shouldTerminate = processor.processAvailableInput();
                            if (shouldTerminate) {
                                terminate(is, isToProcessor);
                                isToProcessor.remove(is);
                            } else
                                someStreamHadAvailableData = true;
                        }
                    }
                    rounds += 1;
                } // rounds
                try {
                    // An interrupt during the sleep ends the thread. An interrupt at any other
                    // point is seen by the loop condition.
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    // interrupt() was called
                    break;
                }
            } // while
        }); // thread
        this.thread.setName("Cpp error stream logger");
        this.thread.start();
    }

    /**
     * Removes the processor from the map and closes its stream. The processor's name is used only
     * for the close-failure log.
     */
    private static void terminate(InputStream is, Map<InputStream, ICppOneErrorStreamProcessor> isToProcessor) {
        final ICppOneErrorStreamProcessor processor = isToProcessor.remove(is);
        try {
            is.close();
        } catch (Exception ex) {
            log.warn("Problem closing input stream {}", processor.getName(), ex);
        }
    }

    public void register(InputStream inputStream, ICppOneErrorStreamProcessor processor) {
        // Takes effect at the thread's next cycle, not immediately.
        synchronized (toBeAdded) {
            toBeAdded.put(inputStream, processor);
        }
    }

    /**
     * We don't delete it right away; the processing thread removes it in its next iteration.
     */
    public void deregister(InputStream inputStream) {
        // The thread closes the stream when it handles this entry.
        synchronized (toBeDeleted) {
            toBeDeleted.add(inputStream);
        }
    }

    /**
     * The thread stops at its next interrupt check or during its sleep.
     */
    public void interrupt() {
        if (thread.isAlive())
            thread.interrupt();
    }

}
