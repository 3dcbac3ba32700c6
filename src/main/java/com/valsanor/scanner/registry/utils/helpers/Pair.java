package com.valsanor.scanner.registry.utils.helpers;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * A key and a value (commons-lang3's pair under the name the registry code uses).
 */
public class Pair<K, V> extends ImmutablePair<K, V> {

    /**
     * Immutable: the key is the left side, the value the right.
     */
    public Pair(K key, V value) {
        super(key, value);
    }
}
