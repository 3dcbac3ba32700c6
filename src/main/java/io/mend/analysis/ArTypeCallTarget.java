/*
 * Wraps an ArType as a call target, ordering such targets by their types and printing id,
 * qualified name and start line.
 */
package io.mend.analysis;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.Set;
import java.util.stream.Collectors;

public final class ArTypeCallTarget implements ICallTarget {

    private final ArType arType;

    /**
     * Each type gets a fresh wrapper, and since equals is not overridden here, the set holds one
     * wrapper per input type.
     */
    public static Set<ICallTarget> mkArTypeCallTargets(final Set<ArType> arTypes) {
        return arTypes.stream().map(ArTypeCallTarget::new).collect(Collectors.toSet());
    }

    public ArTypeCallTarget(final ArType arType) {
        this.arType = arType;
    }

    @Override
    public ArType getArType() {
        return arType;
    }

    @Override
    public int compareToForSameClass(final ICallTarget other) {
        // The cast requires other to be an ArTypeCallTarget; any other class throws
        // ClassCastException.
        return this.arType.compareTo(((ArTypeCallTarget) other).arType);
    }

    @Override
    public String toString() {
        return String.format("{TypeCallTarget-id=%d,fqn=%s,line=%d}", arType.getId(), arType.getFullyQualifiedName(), ArUtils.mkStartLineNoOrMinus1(arType));
    }
}
