/*
 * Common type for import resolutions, comparable for sorted sets and each giving a label.
 */
package io.mend.analysis.python.core.reachability;

public interface IResolved extends Comparable<IResolved> {
    String mkLabel();
}
