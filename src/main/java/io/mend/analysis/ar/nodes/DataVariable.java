/*
 * A record pairing a data name with an optional owning object, printed as "object->name" or name.
 */
package io.mend.analysis.ar.nodes;

import java.io.Serializable;

public record DataVariable(String name, String object) implements Serializable {

    public DataVariable(String name) {
        this(name, null);
    }

    @Override
    public String toString() {
        return object == null ? name : object+"->"+name;
    }
}
