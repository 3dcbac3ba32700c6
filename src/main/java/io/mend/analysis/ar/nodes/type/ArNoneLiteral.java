/*
 * A literal node whose value type is the project's own Void class.
 */
package io.mend.analysis.ar.nodes.type;

public interface ArNoneLiteral extends ArLiteral<io.mend.analysis.ar.nodes.type.impl.Void> {
}
