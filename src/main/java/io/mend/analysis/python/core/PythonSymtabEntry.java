/*
 * Immutable symbol-table entry: a name under a parent FQN, a parameter flag and the set of type
 * FQNs it may have.
 */
package io.mend.analysis.python.core;

import java.util.Set;

public record PythonSymtabEntry(String prefixedName, String parentFqn, boolean isParameter, Set<String> typeFqns) implements Comparable<PythonSymtabEntry> {
    /**
     * Orders by name, then parent only, so entries differing just in isParameter or typeFqns
     * compare as 0.
     */
    @Override
    public int compareTo(final PythonSymtabEntry o) {
        int cmp = prefixedName.compareTo(o.prefixedName);
        if (0 != cmp) {
            return cmp;
        }
        return parentFqn.compareTo(o.parentFqn);
    }

    public PythonSymtabEntry withTypeFqns(Set<String> newTypeFqns) {
        return new PythonSymtabEntry(prefixedName, parentFqn, isParameter, newTypeFqns);
    }
}
