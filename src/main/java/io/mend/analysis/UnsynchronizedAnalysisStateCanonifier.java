package io.mend.analysis;

import io.mend.core.util.UnSynchronizedCanonifier;

/**
 * Exposes {@link UnSynchronizedCanonifier}s suitable for canonification of
 * different parts of an {@link AnalysisState}s. Nested structured canonifiers
 * should be distinct since inner structure elements should have a separate
 * namespace than outer elements.
 */
public class UnsynchronizedAnalysisStateCanonifier {
    /**
     * Each structure level gets its own canonifier so an inner element is never returned in place
     * of an equal outer one.
     */
    private final UnSynchronizedCanonifier<Object> setCanonifier = new UnSynchronizedCanonifier<>();
    private final UnSynchronizedCanonifier<Object> innerMapCanonifier = new UnSynchronizedCanonifier<>();
    private final UnSynchronizedCanonifier<Object> outerMapCanonifier = new UnSynchronizedCanonifier<>();
    /**
     * None of these canonifiers is synchronized, so an instance must not be shared between threads
     * without outside locking.
     */
    private final UnSynchronizedCanonifier<Object> stateCanonifier = new UnSynchronizedCanonifier<>();

    public UnsynchronizedAnalysisStateCanonifier(){}

    
    public UnSynchronizedCanonifier<Object> getSetCanonifier() { return setCanonifier; }

    public UnSynchronizedCanonifier<Object> getInnerMapCanonifier() { return innerMapCanonifier; }

    public UnSynchronizedCanonifier<Object> getOuterMapCanonifier() { return outerMapCanonifier; }

    public UnSynchronizedCanonifier<Object> getStateCanonifier() { return stateCanonifier; }
}
