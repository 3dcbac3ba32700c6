package io.mend.analysis.intf;

/**
 * Marker for a memory analysis compiler; it intentionally declares no functionality.
 */
public interface IMemoryAnalysisCompiler {
}
