/*
 * A literal node type whose getValue result is a Long.
 */
package io.mend.analysis.ar.nodes.type;

public interface ArLongLiteral extends ArLiteral<Long> {
}
