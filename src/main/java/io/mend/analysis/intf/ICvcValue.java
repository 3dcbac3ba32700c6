/*
 * Exposes a matched value's node, original node, text and matching flag.
 */
package io.mend.analysis.intf;

import io.mend.analysis.ar.nodes.ArNode;

public interface ICvcValue {
    ArNode arNode();
    String stringRepresentation();
    ArNode originalArNode();
    boolean matchedWithoutResolvingIdentifiersToLiterals();
}
