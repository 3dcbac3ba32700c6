/*
 * Immutable key naming a port's scope, variable, protocol and state, with a total order.
 */
package io.mend.analysis.dataports.v2;

import io.mend.analysis.dataports.IDataPortData;

public record TraceFinderV2DataPortData(int scopeId, String name, String protocol, int faState) implements IDataPortData, Comparable<TraceFinderV2DataPortData> {
    @Override
    public int compareTo(TraceFinderV2DataPortData o) {
        int cmp;
        // Compares scope, then name, then protocol, then state; equal records compare as 0.
        cmp = scopeId - o.scopeId;
        if (0 != cmp) return cmp;
        cmp = name.compareTo(o.name);
        if (0 != cmp) return cmp;
        cmp = protocol.compareTo(o.protocol);
        if (0 != cmp) return cmp;
        return faState - o.faState;
    }
}
