/*
 * Marker interface with no members; implementing it adds no behavior.
 */
package io.mend.analysis;

public interface IAnalysisValue {
}
