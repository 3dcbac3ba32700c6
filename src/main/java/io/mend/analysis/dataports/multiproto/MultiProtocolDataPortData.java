/*
 * Identifies data by scope id and variable name only. Protocol is always empty and FA state always
 * zero, and ordering sorts by scope, then name.
 */
package io.mend.analysis.dataports.multiproto;

import io.mend.analysis.dataports.IDataPortData;

public record MultiProtocolDataPortData(int scopeId, String name) implements Comparable<MultiProtocolDataPortData>, IDataPortData {

    @Override
    public String protocol() {
        return "";
    }

    @Override
    public int faState() {
        return 0;
    }

    @Override
    public int compareTo(MultiProtocolDataPortData o) {
        int cmp = this.scopeId - o.scopeId;
        if (0 != cmp) {
            return cmp;
        }
        return this.name.compareTo(o.name);
    }
}
