/*
 * Accumulates a running sum and count of long samples in atomic counters and reports their mean,
 * for timing statistics.
 */
package io.mend.analysis.utils.cache;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;

public class AtomicAverage {
    @Getter
    private NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);

    @Getter
    AtomicLong sum = new AtomicLong();
    @Getter
    AtomicLong count = new AtomicLong();

    public float getAverage() {
        // Returns 0 before any sample; after add(10) and add(20) it gives 30 / 2 = 15.0.
        return count.get() == 0L ? 0 : (float) sum.get() / (float) count.get();
    }

    public void add(long value) {
        sum.addAndGet(value);
        count.incrementAndGet();
    }

    @Override
    public String toString() {
        return "Sum: " + numberFormat.format(sum.get()) + " mSec, Count: " + numberFormat.format(count.get()) + ", " +
                "Average: " + numberFormat.format(getAverage()) + " mSec";
    }
}
