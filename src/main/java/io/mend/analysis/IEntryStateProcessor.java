/*
 * Callback receiving an entry state, a copy-on-write state and a memory location mapping.
 */
package io.mend.analysis;

@FunctionalInterface
public interface IEntryStateProcessor {

    void processEntryState(AnalysisState entryState, CopyOnWriteAnalysisState entryStateSIWString, MemoryLocationMapping memoryLocationMapping);
}
