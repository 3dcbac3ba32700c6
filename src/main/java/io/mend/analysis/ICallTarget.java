/*
 * Orders call targets first by implementing class name and then through compareToForSameClass,
 * which therefore only receives targets of its own class; the sealed hierarchy permits exactly two
 * implementations.
 */
package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;

public sealed interface ICallTarget extends Comparable<ICallTarget>, Serializable //
        permits ArTypeCallTarget, MethodCallTargetIsolatingParametersFromArguments {

    int compareToForSameClass(ICallTarget callTarget);

    ArType getArType();

    @Override
    default int compareTo(ICallTarget callTarget) {
        int cmp = getClass().getName().compareTo(callTarget.getClass().getName());
        if (0 != cmp) {
            return cmp;
        }

        return compareToForSameClass(callTarget);
    }
}
