/*
 * Generic literal node with a Serializable value. By default, setting flags is ignored and reading
 * them returns zero.
 */
package io.mend.analysis.ar.nodes.type;

import java.io.Serializable;

public interface ArLiteral<T extends Serializable> extends ArType {
    T getValue();

    default void setFlags(int ignored) {}

    default int getFlags() {
        return 0;
    }
}
