/*
 * Names the two kinds of hash a type can carry; TypeHashBuilders keeps a separate builder for
 * each.
 */
package io.mend.analysis.reachability.hashing;

public enum HashBuilderType {
    SIMILARITY,
    TRACE_IDENTITY
}
