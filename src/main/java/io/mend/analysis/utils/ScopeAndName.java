/*
 * Pairs an ArType scope with a name, ordered first by scope, then by name.
 */
package io.mend.analysis.utils;

import io.mend.analysis.ar.nodes.type.ArType;

public record ScopeAndName(ArType scope, String name) implements Comparable<ScopeAndName> {
    @Override
    public int compareTo(ScopeAndName o) {
        // Both fields must be non-null, or the comparison throws.
        int cmp = scope.compareTo(o.scope);
        if (0 != cmp) return cmp;
        return name.compareTo(o.name);
    }
}
