/*
 * A literal node type whose getValue result is a Float.
 */
package io.mend.analysis.ar.nodes.type;

public interface ArFloatLiteral extends ArLiteral<Float> {
}
