package io.mend.core.util;

import java.util.HashMap;

/**
 * Mutable map for the many small JSON objects of a parsed AST, sized for few entries.
 */
public class TinyMap<K, V> extends HashMap<K, V> {

    public TinyMap() {
        // A capacity of 4 instead of HashMap's default 16 keeps each table small.
        super(4);
    }
}
