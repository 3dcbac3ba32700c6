package io.mend.analysis.intf;

/**
 * Marker for a memory analysis solution; it intentionally declares no functionality.
 */
public interface IMemoryAnalysisSolution {
}
