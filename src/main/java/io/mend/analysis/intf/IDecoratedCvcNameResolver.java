/*
 * Builds a value from a node and a name, or returns null.
 */
package io.mend.analysis.intf;

import io.mend.analysis.ar.nodes.ArNode;

public interface IDecoratedCvcNameResolver {
    ICvcValue mkCvcValueOrNull(ArNode n, String name);
}
