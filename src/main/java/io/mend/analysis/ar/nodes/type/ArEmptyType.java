/*
 * Marker subtype of ArType that declares no members of its own.
 */
package io.mend.analysis.ar.nodes.type;

public interface ArEmptyType extends ArType {
}
