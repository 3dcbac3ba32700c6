// Stand-in for the agent library's Pair (org.lorlerix.utils), which is not in the tree.
package org.lorlerix.utils;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Two values handed back together.
 */
@Getter
@AllArgsConstructor
public class Pair<K, V> {
    private final K key;
    private final V value;
}
