/*
 * Wraps a fixed-size thread pool: tasks are queued with execute, then waitForTermination shuts the
 * pool down and blocks until every queued task finishes; the description only labels the log
 * message written on interruption.
 */
package io.mend.core.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MendThreadPoolExecutor {
	private final String activityDescription;
	private final ExecutorService executor;

	public MendThreadPoolExecutor(String activityDescription, int numberOfThreads) {
		this.activityDescription = activityDescription;
		executor = Executors.newFixedThreadPool(numberOfThreads);
	}

	public void execute(Runnable runnable) {
		executor.execute(runnable);
	}

	public void waitForTermination() {
		try {
			// After shutdown the pool rejects any further execute calls; an interruption while
			// waiting is logged and not rethrown.
			executor.shutdown();
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		} catch (InterruptedException ex) {
			log.warn("Unexpected interruption while {}", activityDescription, ex);
		}
	}
}
