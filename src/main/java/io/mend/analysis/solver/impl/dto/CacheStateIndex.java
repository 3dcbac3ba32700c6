/*
 * Creates labelled cache-state identifiers whose index comes from one process-wide atomic counter,
 * so each mk call gets a new, increasing index (1, 2, 3, ...) across threads. Equality and hashing
 * use index and type, and toString renders e.g. LOCAL:3.
 */
package io.mend.analysis.solver.impl.dto;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
public class CacheStateIndex {

    private static final AtomicInteger atomicInteger = new AtomicInteger();

    @Getter
    private final int index;
    @Getter
    private final CacheStateType cacheType;

    public static CacheStateIndex mk(CacheStateType cacheType) {
        return new CacheStateIndex(atomicInteger.incrementAndGet(), cacheType);
    }

    private CacheStateIndex(int index, CacheStateType cacheType) {
        this.index = index;
        this.cacheType = cacheType;
    }

    public String toString(){
        return cacheType + ":" + index;
    }


    public enum CacheStateType {
        LOCAL, ALL_BATCHES
    }
}
