/*
 * Marker subtype of ArTypeWrapper that declares no members of its own.
 */
package io.mend.analysis.ar.nodes.type;

public interface ArTypeInstance extends ArTypeWrapper {

}
