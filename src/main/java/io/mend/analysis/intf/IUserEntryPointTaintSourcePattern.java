package io.mend.analysis.intf;

/**
 * Marker for a user defined entry point taint source pattern.
 */
public interface IUserEntryPointTaintSourcePattern {
}
