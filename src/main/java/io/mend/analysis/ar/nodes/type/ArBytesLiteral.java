/*
 * A literal node type whose getValue result is a String.
 */
package io.mend.analysis.ar.nodes.type;

public interface ArBytesLiteral extends ArLiteral<String> {
}
