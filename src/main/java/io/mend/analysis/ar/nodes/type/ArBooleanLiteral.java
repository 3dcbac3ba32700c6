/*
 * Marks a literal node whose value is carried as a Boolean.
 */
package io.mend.analysis.ar.nodes.type;

public interface ArBooleanLiteral extends ArLiteral<Boolean> {
}
