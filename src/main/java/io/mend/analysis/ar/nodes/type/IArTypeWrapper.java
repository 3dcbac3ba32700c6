/*
 * Gives access to the wrapped ArType through getWrapped.
 */
package io.mend.analysis.ar.nodes.type;

public interface IArTypeWrapper {
    ArType getWrapped();
}
