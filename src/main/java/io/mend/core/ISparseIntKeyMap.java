/*
 * Map keyed by int whose entries can be read by key or by positional index.
 */
package io.mend.core;

public interface ISparseIntKeyMap<VALUE> {
    int size();

    VALUE get(int i);

    int getKeyForIndex(int i);

    VALUE getValueForIndex(int i);

    VALUE put(int key, VALUE value);

    VALUE remove(int key);
}
